/*
 * Plays one live channel full screen in a WebView, with system bars hidden and the screen kept on.
 * LiveTv.webEmbed picks the source. An embed is shown through showEmbed. A "youtube-page" embed is
 * loaded as a URL and then polled with JavaScript until LiveTv.youtubeLiveVideo finds a live
 * video, which is then shown as an embed. The embed, status and error states are keyed on
 * channel.key and shared between composition, the WebView callbacks and the JavaScript bridge, so
 * they reset on every channel switch. If no WebView can be built, the channel opens in another app
 * and the player closes.
 */
package io.github.zenvevio.cloudstream.ui

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.KeyEvent
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.displayCutout
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.OpenInNew
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import io.github.zenvevio.cloudstream.App
import io.github.zenvevio.cloudstream.LiveTv
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeoutOrNull

/** Origin the embed HTML runs under. */
private const val PAGE_ORIGIN = "https://player.example"

/** Base URL the embed HTML is loaded at. */
private const val PAGE_URL = "${PAGE_ORIGIN}/stream-goat/player/"

/**
 * Plays a live channel in a WebView: the channel's web embed, or a YouTube page
 * that is searched for its live video. Page and channel keys switch channels.
 */
@Composable
fun WebPlayerScreen(screen: Screen.WebPlayer) {
    // All per-channel remember calls are keyed on channel.key, so an in-place switch from
    // changeChannel rebuilds the state and the WebView.
    val channel = screen.channel
    val scope = rememberCoroutineScope()

    // Per-channel state: the embed, the status text (null hides it) and
    // whether playback failed.
    val embed = remember(channel.key) { mutableStateOf(LiveTv.webEmbed(channel)) }
    // The starting text depends on the embed kind: a YouTube page first needs the live video
    // found, and every other case starts as plain loading.
    val status = remember(channel.key) {
        mutableStateOf<String?>(
            if (embed.value?.kind == "youtube-page") "Finding ${channel.name}'s live stream…"
            else "Loading ${channel.name}…"
        )
    }
    val error = remember(channel.key) { mutableStateOf(false) }
    val webRef = remember { mutableStateOf<WebView?>(null) }

    // Registered disabled: BACK falls through to the default handling.
    BackHandler(enabled = false) { Nav.back() }

    // Immersive, with the screen kept on, for the player's lifetime.
    val view = LocalView.current
    // Keyed on Unit, so this runs once for the whole screen and not once per channel. Bars stay
    // hidden across in-place switches and come back only when the screen leaves. Without an
    // Activity context, only keepScreenOn applies.
    DisposableEffect(Unit) {
        val window = (view.context as? Activity)?.window
        val insets = window?.let { WindowCompat.getInsetsController(it, view) }
        insets?.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        insets?.hide(WindowInsetsCompat.Type.systemBars())
        view.keepScreenOn = true
        onDispose {
            insets?.show(WindowInsetsCompat.Type.systemBars())
            view.keepScreenOn = false
        }
    }

    // Padding for the display cutout keeps the player clear of the notch while the system bars are
    // hidden.
    Box(Modifier.fillMaxSize().background(Color.Black).windowInsetsPadding(WindowInsets.displayCutout)) {
        // Each channel gets a new WebView, and the DisposableEffect below destroys the old one.
        // Any Throwable while building it yields null and triggers the fallback.
        val webView = remember(channel.key) {
            try {
                WebView(App.context).apply {
                    // Black instead of the platform's white startup flash.
                    setBackgroundColor(0xFF000000.toInt())
                    settings.apply {
                        // JavaScript is needed for the embed player, the polling script and the
                        // StreamGoat bridge. Playback without a user gesture lets the stream start
                        // by itself.
                        javaScriptEnabled = true
                        domStorageEnabled = true
                        mediaPlaybackRequiresUserGesture = false
                        loadWithOverviewMode = true
                        useWideViewPort = true
                    }
                    isFocusable = true
                    isFocusableInTouchMode = true
                    webChromeClient = WebChromeClient()
                    // Main-frame navigations go to an external app, except on
                    // YouTube pages, which navigate inside the WebView.
                    webViewClient = object : WebViewClient() {
                        // Returning true stops the WebView from loading the URL, and false lets it
                        // load. Sub-frame requests always return false, so iframes navigate
                        // normally. embed.value is read at call time, so once a YouTube page has
                        // turned into an embed, main-frame navigations go to another app.
                        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                            if (request.isForMainFrame && embed.value?.kind != "youtube-page") {
                                try {
                                    // A failure to start another app is swallowed, but the
                                    // navigation is still blocked.
                                    App.context.startActivity(Intent(Intent.ACTION_VIEW, request.url).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                                } catch (_: Throwable) {}
                                return true
                            }
                            return false
                        }

                        // For a YouTube page, the polling loop clears the status instead, because
                        // a finished page load doesn't yet mean a live video was found.
                        override fun onPageFinished(view: WebView, url: String) {
                            if (embed.value?.kind != "youtube-page") status.value = null
                        }
                    }
                    // Player error codes reported by the page: mark the
                    // playback failed and explain which.
                    addJavascriptInterface(object {
                        // Methods on a JavascriptInterface run on a WebView background thread, so
                        // post moves the state writes to the UI thread. Code 100 maps to not live,
                        // 101 and 150 to embedding refused, and any other code is shown as a
                        // number.
                        @JavascriptInterface
                        fun error(code: String) {
                            post {
                                error.value = true
                                status.value = when (code) {
                                    "100" -> "${channel.name} isn't live on YouTube right now."
                                    "101", "150" -> "${channel.name} doesn't allow its videos to play in other apps."
                                    else -> "YouTube couldn't play ${channel.name} here (error $code)."
                                }
                            }
                        }
                    }, "StreamGoat")
                    // Page and channel keys surf to the previous/next channel.
                    setOnKeyListener { _, code, event ->
                        if (event.action != KeyEvent.ACTION_DOWN) return@setOnKeyListener false
                        // Only key-down events reach here. Page and channel up step -1 and down
                        // steps +1. Returning true consumes the key, so the WebView won't also
                        // scroll.
                        when (code) {
                            KeyEvent.KEYCODE_PAGE_UP, KeyEvent.KEYCODE_CHANNEL_UP -> {
                                changeChannel(screen, channel, scope, -1); true
                            }
                            KeyEvent.KEYCODE_PAGE_DOWN, KeyEvent.KEYCODE_CHANNEL_DOWN -> {
                                changeChannel(screen, channel, scope, 1); true
                            }
                            else -> false
                        }
                    }
                }
            } catch (_: Throwable) {
                // No WebView available: hand the page to another app, then
                // leave the player.
                null
            }
        }
        // return@Box skips the rest of the layout. The effect is keyed on the channel, so the
        // fallback runs once per channel.
        if (webView == null) {
            LaunchedEffect(channel.key) {
                openOutside(channel)
                Nav.back()
            }
            return@Box
        }

        // Load the YouTube page or the embed, and tear the WebView down when
        // it leaves so nothing keeps playing.
        DisposableEffect(webView) {
            // Loading happens once per WebView. A YouTube page's id is loaded as a URL; other
            // kinds go through showEmbed.
            webRef.value = webView
            embed.value?.let { if (it.kind == "youtube-page") webView.loadUrl(it.id) else showEmbed(webView, it) }
            // Loading about:blank before destroy stops the media, so audio doesn't outlive the
            // screen.
            onDispose {
                webView.stopLoading()
                webView.loadUrl("about:blank")
                webView.destroy()
            }
        }

        // The factory hands over the remembered WebView. While a YouTube page is still being
        // searched, the page stays invisible under the status panel. It shows once the status
        // clears or the embed kind changes.
        key(webView) {
            AndroidView(
                factory = { webView },
                modifier = Modifier.fillMaxSize().alpha(if (embed.value?.kind != "youtube-page" || status.value == null) 1f else 0f),
            )
        }

        // A YouTube page is loaded as is: poll its URLs (location, canonical
        // link, og:url) for a live video and switch to that video's embed.
        if (embed.value?.kind == "youtube-page") {
            // The first check comes after 700 ms. Each try waits up to 2000 ms for the script,
            // then 700 ms more. At most 30 tries: 700 + 30×2000 + 29×700 = 81000 ms in the worst
            // case.
            LaunchedEffect(channel.key) {
                delay(700)
                var tries = 0
                while (true) {
                    // Each try gets a new deferred, so a late callback from a timed-out try
                    // completes an abandoned one and is ignored.
                    val deferred = CompletableDeferred<String?>()
                    webView.evaluateJavascript(
                        "(function(){var a=[location.href];var l=document.querySelector('link[rel=\"canonical\"]');if(l)a.push(l.href);var o=document.querySelector('meta[property=\"og:url\"]');if(o)a.push(o.content);return a.join(' ');})()"
                    ) { deferred.complete(it) }
                    // The callback gets the script's result JSON-encoded: a quoted string of
                    // space-joined URLs, which youtubeLiveVideo receives as is. A timeout gives
                    // null and counts as a miss.
                    val detected = withTimeoutOrNull(2000) { deferred.await() }?.let { LiveTv.youtubeLiveVideo(it) }
                    if (detected != null) {
                        // The status is reset to loading so the overlay stays up. onPageFinished
                        // now clears it, because the embed kind is no longer a YouTube page.
                        embed.value = detected
                        status.value = "Loading ${channel.name}…"
                        showEmbed(webView, detected)
                        break
                    }
                    if (++tries >= 30) {
                        status.value = null // couldn't tell: leave the page as shown
                        break
                    }
                    delay(700)
                }
            }
        }
        // Focus the WebView so its key listener gets the channel keys.
        LaunchedEffect(webView) { webView.requestFocus() }

        // The overlay shows whenever a status text exists. It has a spinner while loading, and
        // action buttons once error is set.
        status.value?.let { text ->
            Column(
                Modifier.align(Alignment.Center).padding(32.dp)
                    .background(Palette.panel.copy(alpha = 0.85f), RoundedCornerShape(16.dp)).padding(24.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                if (!error.value) Spinner(Modifier.size(36.dp))
                Text(text, color = Color.White, style = MaterialTheme.typography.titleMedium, textAlign = TextAlign.Center)
                if (error.value) {
                    Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                        // The label uses the name from LiveTv.webPage, or "browser" when that is
                        // null.
                        PillButton(
                            "Open in ${LiveTv.webPage(channel) ?: "browser"}",
                            Icons.AutoMirrored.Filled.OpenInNew,
                            requestInitialFocus = true,
                            onClick = { openOutside(channel) },
                        )
                        PillButton(
                            "Back",
                            Icons.AutoMirrored.Filled.ArrowBack,
                            primary = false,
                            requestInitialFocus = true,
                            onClick = { Nav.back() },
                        )
                    }
                }
            }
        }
    }
}

/** Opens the channel's URL in another app, or says that none can. */
private fun openOutside(channel: LiveTv.Channel) {
    try {
        // FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from App.context and
        // not from an Activity.
        App.context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(channel.url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    } catch (_: Throwable) {
        App.toast("No app can open ${channel.url}")
    }
}

/** Plays the neighbour `step` away in the screen's channel list, if it is another channel. */
private fun changeChannel(player: Screen.WebPlayer, channel: LiveTv.Channel, scope: CoroutineScope, step: Int) {
    // A null neighbour does nothing. A neighbour with the same key, as in a one-channel list, is
    // not replayed.
    val next = LivePlayback.neighbour(player.channels, channel, step) ?: return
    if (next.key != channel.key) LivePlayback.play(scope, next, player.channels, replace = true)
}

/** Loads the embed's HTML with the player page as base URL, so it runs under that origin. */
private fun showEmbed(view: WebView, embed: LiveTv.WebEmbed) {
    // When embedHtml returns null, nothing is loaded and the loading overlay stays. The base URL
    // gives the HTML the player page's origin.
    val html = LiveTv.embedHtml(embed, PAGE_ORIGIN) ?: return
    view.loadDataWithBaseURL(PAGE_URL, html, "text/html", "utf-8", null)
}

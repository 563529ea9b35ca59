package io.github.zenvevio.cloudstream

import android.annotation.SuppressLint
import android.app.Activity
import android.os.Build
import android.os.Bundle
import android.view.KeyEvent
import android.webkit.WebView
import android.webkit.WebViewClient
import android.window.OnBackInvokedDispatcher

/**
 * YouTube in a WebView of its own: the phone site or the TV app, as Settings → YouTube's look
 * picks (automatic: the TV app on a TV, the phone site elsewhere). Back goes back in YouTube and
 * leaves at its first page; holding Back comes straight back to the app.
 */
class YouTubeActivity : Activity() {
    private lateinit var web: WebView

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val tv = tvLook(Settings.youtubeLook, App.isTv)
        web = WebView(this).apply {
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            settings.mediaPlaybackRequiresUserGesture = false
            // The TV app only serves browsers that say they are a TV.
            if (tv) settings.userAgentString = TV_AGENT
            webViewClient = WebViewClient()
        }
        setContentView(web)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ApiModelOutline0.getActivityBackInvokedDispatcher(this)
                .registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT) { back() }
        }
        if (savedInstanceState == null) web.loadUrl(url(tv)) else web.restoreState(savedInstanceState)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        web.saveState(outState)
    }

    private fun back() {
        if (web.canGoBack()) web.goBack() else finish()
    }

    @Deprecated("Before Android 13")
    @Suppress("DEPRECATION")
    override fun onBackPressed() = back()

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) event.startTracking()
        return super.onKeyDown(keyCode, event)
    }

    override fun onKeyLongPress(keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode != KeyEvent.KEYCODE_BACK) return super.onKeyLongPress(keyCode, event)
        finish()
        return true
    }

    override fun onDestroy() {
        if (::web.isInitialized) web.destroy()
        super.onDestroy()
    }

    companion object {
        private const val TV_AGENT = "Mozilla/5.0 (Linux; Android 12; SMART-TV) AppleWebKit/537.36 " +
            "(KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36 Cobalt/25 TV"

        /** Any look but phone, or auto on a TV, is the TV app. */
        fun tvLook(look: String, isTv: Boolean): Boolean = look != "phone" && (look != "auto" || isTv)

        /** The page each look opens. */
        fun url(tv: Boolean): String = if (tv) "https://www.youtube.com/tv" else "https://m.youtube.com/"
    }
}

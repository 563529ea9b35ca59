/*
 * Hosts the Compose UI on top of the base activity. onCreate installs the fragment factory,
 * edge-to-edge bars and the global activity reference, routes any launch intent, then composes the
 * themed root with shared dialogs and an optional intro overlay. The intro flag is one Compose
 * state that endIntro clears from the overlay callback, the timeout or onStop, whichever comes
 * first. Key dispatch filters repeated confirm keys and unselected arrows before the base class
 * sees them. Resume and pause bracket the shake detector, while resume and stop trigger sync and
 * backup.
 */
package io.github.zenvevio.cloudstream

import android.content.Intent
import android.os.Bundle
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.mutableStateOf
import com.elvarex.cloudstream3.CommonActivity
import io.github.zenvevio.cloudstream.ui.AppRoot
import io.github.zenvevio.cloudstream.ui.CloudStreamTheme
import io.github.zenvevio.cloudstream.ui.FocusKeeper
import io.github.zenvevio.cloudstream.ui.GitHubReportQr
import io.github.zenvevio.cloudstream.ui.GlitchDialog
import io.github.zenvevio.cloudstream.ui.IntroScreen
import io.github.zenvevio.cloudstream.ui.Nav
import io.github.zenvevio.cloudstream.ui.PendingRepo
import io.github.zenvevio.cloudstream.ui.Tab
import io.github.zenvevio.cloudstream.ui.TvScale
import kotlinx.coroutines.launch

class MainActivity : com.elvarex.cloudstream3.MainActivity() {
    // Intro: shown on first/cold launch only (not on rotation).
    private val intro = mutableStateOf(false)
    /**
     * Lazy, so the detector is built only on the first onResume, when the activity already exists.
     */
    private val shake by lazy { ShakeToReport(this) }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Resolve fragments through ExtensionFragments.
        supportFragmentManager.fragmentFactory = ExtensionFragments
        super.onCreate(savedInstanceState)
        // Draw edge-to-edge with transparent, dark-styled system bars.
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.dark(android.graphics.Color.TRANSPARENT),
            navigationBarStyle = SystemBarStyle.dark(android.graphics.Color.TRANSPARENT),
        )
        // onDestroy clears this only while it still points here, so a newer instance keeps its
        // reference.
        CommonActivity.activity = this
        Smoothness.track(this)
        // Android TV: keep the IME from resizing or panning the window so the
        // fullscreen Compose UI stays stable.
        if (App.isTv) window.setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING)
        // Runs before the intro decision, so a deep link picks its tab whether or not the intro
        // overlay shows. A recreated activity skips it, since the launch intent was already handled.
        if (savedInstanceState == null) handle(intent)
        // Show the intro only on a genuine first launch (no saved state) and
        // if the user hasn't disabled it.
        intro.value = savedInstanceState == null && Settings.startupAnimation
        // Safety timeout so the splash can never linger.
        if (intro.value) {
            // The delayed call is harmless if the intro already ended, since endIntro does nothing
            // once the flag is false.
            android.os.Handler(android.os.Looper.getMainLooper()).postDelayed({ endIntro() }, INTRO_LIMIT_MS)
        }
        setContent {
            // Scale the UI on Android TV before the theme.
            TvScale {
                CloudStreamTheme {
                    AppRoot()
                    // Dialogs available on every screen.
                    GlitchDialog()
                    // "Report via GitHub" QR.
                    GitHubReportQr()
                    // Drawn last inside the theme, so it sits above the root and dialogs until
                    // endIntro clears the flag.
                    if (intro.value) IntroScreen { endIntro() }
                }
            }
        }
    }

    /** Swallows held-down confirm keys and lets FocusKeeper take arrows pressed with nothing selected. */
    override fun dispatchKeyEvent(event: android.view.KeyEvent): Boolean {
        val dialsOnly = event.keyCode == android.view.KeyEvent.KEYCODE_DPAD_CENTER ||
            event.keyCode == android.view.KeyEvent.KEYCODE_ENTER ||
            event.keyCode == android.view.KeyEvent.KEYCODE_NUMPAD_ENTER ||
            event.keyCode == android.view.KeyEvent.KEYCODE_BUTTON_A
        // Only repeated ACTION_DOWN events (repeatCount > 0) are swallowed. The first press and
        // the release still reach the base class, so holding the key triggers one action.
        if (dialsOnly && event.action == android.view.KeyEvent.ACTION_DOWN && event.repeatCount > 0) {
            return true
        }
        // A D-pad arrow with no selection is handled by FocusKeeper.
        if (event.keyCode == android.view.KeyEvent.KEYCODE_DPAD_UP ||
            event.keyCode == android.view.KeyEvent.KEYCODE_DPAD_DOWN ||
            event.keyCode == android.view.KeyEvent.KEYCODE_DPAD_LEFT ||
            event.keyCode == android.view.KeyEvent.KEYCODE_DPAD_RIGHT
        ) {
            if (event.action == android.view.KeyEvent.ACTION_DOWN &&
                runCatching { FocusKeeper.arrowWithoutSelection() }.getOrDefault(false)) {
                return true
            }
        }
        return super.dispatchKeyEvent(event)
    }

    override fun onResume() {
        super.onResume()
        shake.start()
        // Launched on the app scope rather than this activity, so the pull is not tied to this
        // activity's lifecycle. Any failure is dropped silently.
        App.scope.launch { runCatching { WeTrakrSync.pull() } }
        CloudBackup.soon()
    }
    override fun onPause() { shake.stop(); super.onPause() }

    private fun endIntro() {
        if (intro.value) {
            intro.value = false
            // Force a relayout so the UI under the removed overlay redraws without
            // needing a touch/scroll to make it appear.
            window?.decorView?.let { it.invalidate(); it.requestLayout() }
        }
    }

    override fun onStop() {
        // End the intro if the activity leaves the screen before it finishes.
        endIntro()
        CloudBackup.soon(true)
        super.onStop()
    }

    override fun onNewIntent(intent: Intent) { super.onNewIntent(intent); handle(intent) }

    override fun onDestroy() {
        // The identity check leaves the reference alone when another instance has already replaced
        // it.
        if (CommonActivity.activity == this) CommonActivity.activity = null
        super.onDestroy()
    }

    private fun handle(intent: Intent?) {
        // Intents without a data URI are ignored before the action is checked. For example, a VIEW
        // intent with data "x" that Trackers does not handle sets PendingRepo.url to "x" and
        // switches to Extensions.
        val data = intent?.data?.toString() ?: return
        if (intent.action != Intent.ACTION_VIEW) return
        // Redirects handled by a tracker open the More tab.
        if (Trackers.handleRedirect(data)) {
            // Returning here keeps a tracker redirect from also being stored as a pending
            // repository.
            Nav.select(Tab.MORE); return
        }
        // Anything else is taken as a repository link and shown on Extensions.
        PendingRepo.url = data; Nav.select(Tab.EXTENSIONS)
    }

    private companion object {
        // Hard cap: splash always ends by 6s from launch.
        const val INTRO_LIMIT_MS = 6000L
    }
}

package io.github.zenvevio.cloudstream.ui

import android.app.Activity
import android.content.pm.ActivityInfo
import android.view.View
import android.view.Window
import android.view.WindowManager
import androidx.compose.runtime.DisposableEffectResult
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

/** Undoes everything the effect changed (system bars, orientation, keep-on, brightness override). */
class RestoreScreenSettings(
    private val insets: WindowInsetsControllerCompat?,
    private val activity: Activity?,
    private val orientation: Int?,
    private val view: View,
    private val window: Window?,
) : DisposableEffectResult {
    override fun dispose() {
        insets?.show(WindowInsetsCompat.Type.systemBars())
        // TV has no rotation; its orientation stays untouched.
        if (!isTv()) activity?.requestedOrientation = orientation ?: ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        view.keepScreenOn = false
        // Clearing the brightness override lets the system brightness apply again, and
        // reassigning attributes makes it take effect.
        window?.run { attributes = attributes?.also { it.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE } }
    }
}

/*
 * Undoes the player's window changes when the Compose effect that returns this is disposed. The
 * system bars reappear, keep-screen-on is cleared and brightness goes back to the default.
 */
package io.github.zenvevio.cloudstream.ui

import android.app.Activity
import android.content.pm.ActivityInfo
import android.view.View
import android.view.Window
import android.view.WindowManager

import androidx.compose.runtime.DisposableEffectResult
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

class RestoreWindowOnDispose(
    private val insets: WindowInsetsControllerCompat?,
    private val activity: Activity?,
    private val orientation: Int?,
    private val view: View,
    private val window: Window?,
) : DisposableEffectResult {
    override fun dispose() {
        insets?.show(WindowInsetsCompat.Type.systemBars())
        // Orientation is left untouched on TV. A null saved orientation falls back to unspecified.
        if (!isTv()) activity?.requestedOrientation =
            orientation ?: ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        view.keepScreenOn = false
        // Hand the window's brightness back to the system default.
        window?.attributes = window?.attributes?.apply { screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE }
    }
}

package io.github.zenvevio.cloudstream.ui

import android.os.Build
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import dev.chrisbanes.haze.HazeState
import io.github.zenvevio.cloudstream.App

/**
 * The glass surface: a translucent dark tint, more transparent where real
 * blur is available (gated by [canBlur]).
 */
object Glass {
    /** Haze state shared with glass surfaces; null when none is provided. */
    val LocalHaze: ProvidableCompositionLocal<HazeState?> = staticCompositionLocalOf { null }

    /** Real component blur (Android 12+, not on TV). */
    val canBlur: Boolean
        get() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !App.isTv

    /**
     * The same dark tint is 58% opaque where blur softens what lies behind, and 90% otherwise so
     * unblurred content shows through less.
     */
    val tint: Color
        get() = Color(0xFF120E24).copy(alpha = if (canBlur) 0.58f else 0.9f)

    /** Near-opaque surface for places that want almost no transparency. */
    val solid: Color
        get() = Color(0xFF17132B).copy(alpha = 0.95f)
}

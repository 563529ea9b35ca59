package io.github.zenvevio.cloudstream.ui

import android.graphics.BitmapFactory
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.toArgb
import io.github.zenvevio.cloudstream.App

/** Brand artwork, bundled in `assets/brand/`. */
object Brand {
    /** The goat mark. */
    val mark: ImageBitmap? by lazy { load("brand/goat-mark.png") }

    /** The wordmark. */
    val word: ImageBitmap? by lazy { load("brand/goat-word.png") }

    /** The rainbow ramp (red → orange → green → blue → violet → pink). */
    val rainbow: List<Color> = listOf(
        Color(0xFFFF5F6D), // red
        Color(0xFFFFC371), // orange
        Color(0xFF4ADE80), // green
        Color(0xFF38BDF8), // blue
        Color(0xFFA78BFA), // violet
        Color(0xFFF472B6), // pink
    )

    /**
     * Any failure yields null. Because the callers are lazy, that null is kept and the asset is
     * never loaded again.
     */
    private fun load(name: String): ImageBitmap? = runCatching {
        App.context.assets.open(name).use { BitmapFactory.decodeStream(it).asImageBitmap() }
    }.getOrElse { null }

    /**
     * A companion to [accent]: its hue turned 50° round the colour wheel and its saturation raised
     * slightly, capped at full.
     */
    fun companion(accent: Color): Color {
        val hsv = FloatArray(3)
        android.graphics.Color.colorToHSV(accent.toArgb(), hsv)
        // Hue wraps past 360, e.g. 340° + 50° = 390° becomes 30°.
        hsv[0] = (hsv[0] + 50f) % 360f
        // For example, 0.8 becomes 0.84, and 0.98 would give 1.029, capped to 1. A grey
        // (saturation 0) stays grey, so its hue turn has no visible effect.
        hsv[1] = (hsv[1] * 1.05f).coerceAtMost(1f)
        return Color(android.graphics.Color.HSVToColor(hsv))
    }
}

/*
 * Loads the brand bitmaps lazily from app assets and draws them. GoatMark either tints the mark
 * one colour or fills its silhouette with the rainbow ramp, and Logo centres the mark on a black
 * rounded square. Waves animates one shared phase over a 9-second loop and redraws sixteen reused
 * Paths on each frame, colouring each line between the accent and Brand.companion(accent). An
 * asset that cannot be opened or decoded yields null, and GoatMark then draws nothing.
 */
package io.github.zenvevio.cloudstream.ui

import android.graphics.BitmapFactory
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import io.github.zenvevio.cloudstream.App
import kotlin.math.PI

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
     * Any failure while opening or decoding is caught and becomes null. Because the callers use
     * lazy, a null result is cached as well, so a failed load is not retried.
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
        // Wraps round the wheel: a hue of 340 becomes 390 % 360 = 30.
        hsv[0] = (hsv[0] + 50f) % 360f
        // A saturation of 0.98 gives 0.98 × 1.05 = 1.029, which is capped to 1; a grey with
        // saturation 0 stays grey.
        hsv[1] = (hsv[1] * 1.05f).coerceAtMost(1f)
        return Color(android.graphics.Color.HSVToColor(hsv))
    }
}

@Composable
fun GoatMark(modifier: Modifier, tint: Color = Palette.accent, rainbow: Boolean = ThemeState.logoRainbow) {
    // Emits nothing when the mark failed to load.
    val bmp = Brand.mark ?: return
    if (!rainbow) {
        Image(bmp, contentDescription = "Stream Goat", modifier = modifier,
            colorFilter = ColorFilter.tint(tint))
    } else {
        // Paint the transparent mark with a rainbow gradient, clipped to its silhouette.
        Image(
            bmp, contentDescription = "Stream Goat",
            modifier = modifier
                .graphicsLayer { compositingStrategy = CompositingStrategy.Offscreen }
                .drawWithContent {
                    // The mark is drawn first so that SrcIn keeps the gradient only where the
                    // mark's pixels are opaque. The Offscreen layer confines this blend to the
                    // mark; without it, SrcIn would take its alpha from whatever lies behind.
                    drawContent()
                    drawRect(
                        brush = Brush.linearGradient(Brand.rainbow, Offset.Zero, Offset(size.width, size.height)),
                        blendMode = BlendMode.SrcIn
                    )
                }
        )
    }
}

@Composable
fun Logo(size: Dp = 36.dp) {
    // The mark fills 72% of the box and the corner radius is 24% of it, so a 36dp logo has a
    // 25.92dp mark and 8.64dp corners.
    Box(
        Modifier.size(size).background(Color.Black, RoundedCornerShape(size * 0.24f)),
        contentAlignment = Alignment.Center
    ) { GoatMark(Modifier.size(size * 0.72f)) }
}

/**
 * Sound background: horizontal, flowing, parallel wave lines drifting across a
 * black field in subtle tints of the accent (translucent strokes + thick
 * "light wave" echoes + a soft white core, all flowing on their own sine phases).
 */
@Composable
fun Waves(modifier: Modifier, accent: Color = Palette.accent, alpha: Float = 1f) {
    // The phase runs linearly from 0 to 2π every 9000 ms and restarts. Every sine below uses the
    // phase times a whole number, so the jump back to 0 is seamless.
    val t = rememberInfiniteTransition(label = "waves")
    val phase by t.animateFloat(
        0f, (2 * PI).toFloat(),
        infiniteRepeatable(tween(9000, easing = LinearEasing), RepeatMode.Restart), label = "phase"
    )
    val companion = Brand.companion(accent)
    val count = 16
    // Reusing the Paths and resetting them each frame avoids allocating new ones per frame.
    val lines = remember { List(count) { Path() } }
    Canvas(modifier.background(Color.Black)) {
        val w = size.width; val h = size.height
        // Sets the sample spacing to about 48 segments across the width, but never below 10 px; a
        // width of 1080 gives 22.5 px.
        val steps = (w / 48f).coerceAtLeast(10f)
        for (i in 0 until count) {
            // Spreads the lines from -0.15h (i = 0) to 1.15h (i = 15), so the outermost lines
            // start off-screen.
            val baseY = h * (-0.15f + 1.3f * (i / (count - 1f)))
            val path = lines[i].apply { reset() }
            // Sampling starts one step left of the canvas and ends past the right edge, so the
            // strokes run beyond both edges.
            var started = false; var x = -steps
            while (x <= w + steps) {
                val xn = x / w
                // The tilt term is +0.21h at the left edge and -0.21h at the right, so each line
                // climbs toward the right. Three sines with different frequencies and phase speeds
                // are added on top of it.
                val y = baseY - h * 0.42f * (xn - 0.5f) +
                    h * 0.045f * kotlin.math.sin(7.0f * xn + phase + i * 0.33f) +
                    h * 0.025f * kotlin.math.sin(13.0f * xn - phase * 2.0f + i * 0.71f) +
                    h * 0.012f * kotlin.math.sin(23.0f * xn + phase * 3.0f + i * 1.3f)
                if (!started) { path.moveTo(x, y); started = true } else path.lineTo(x, y)
                x += steps
            }
            // Keeps the mix factor in 0 to 0.8, so a line never reaches the pure companion colour.
            val amt = (kotlin.math.sin(phase + i * 0.4f) * 0.5f + 0.5f) * 0.8f
            val tint = androidx.compose.ui.graphics.lerp(accent, companion, amt)
            // Ranges from 0.1 to 1, so the gradient's midpoint is lightened toward white by up to
            // 25%.
            val flick = 0.55f + 0.45f * kotlin.math.sin(phase * 2f + i * 0.9f)
            val brush = Brush.horizontalGradient(listOf(
                tint.copy(alpha = alpha * 0.25f),
                androidx.compose.ui.graphics.lerp(tint, Color.White, flick * 0.25f).copy(alpha = alpha),
                tint.copy(alpha = alpha * 0.35f)
            ))
            // Even-numbered lines also get a wide faint echo. It is drawn before the thin stroke
            // so the thin one lies on top.
            if (i % 2 == 0) drawPath(path, brush, alpha = 0.16f, style = Stroke(width = 9f))
            drawPath(path, brush, style = Stroke(width = 2.4f))
        }
    }
}

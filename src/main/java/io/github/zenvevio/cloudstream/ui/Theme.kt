/*
 * Builds the app's Material 3 theme from the global Palette, TextSize and I18n state.
 * CloudStreamTheme is the entry point: it overrides density and layout direction, then
 * ThemedContent maps Palette fields onto a dark color scheme and applies the fixed typography. The
 * color helpers convert between "#rrggbb" strings and Color, and pick a contrasting foreground by
 * relative luminance. GlassBackdrop paints the layered gradient shown behind glass themes.
 */
package io.github.zenvevio.cloudstream.ui

import androidx.compose.foundation.Canvas
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.sp
import io.github.zenvevio.cloudstream.I18n
import io.github.zenvevio.cloudstream.R

// CloudStream theme. The palette is global state (Palette) read by the theme.

internal val HEX = Regex("#[0-9a-fA-F]{6}")

/** Inter (UI) + Inter Display (headers). */
val Inter = FontFamily(
    Font(R.font.inter_regular, FontWeight.Normal),
    Font(R.font.inter_semibold, FontWeight.SemiBold),
    Font(R.font.inter_bold, FontWeight.Bold),
)
/**
 * Only the ExtraBold weight is bundled here, which matches the weight the display styles request.
 */
val InterDisplay = FontFamily(
    Font(R.font.inter_display_extrabold, FontWeight.ExtraBold),
)

/** "#rrggbb" -> Color. */
fun colorOf(hex: String): Color = Color(android.graphics.Color.parseColor(hex))

/** Color -> "#rrggbb". */
fun Color.toHex(): String =
    "#%06x".format(toArgb() and 0xFFFFFF)

/** Packs the color's channels (scaled to 0..255) into an ARGB int. */
private fun Color.toArgb(): Int = android.graphics.Color.argb(
    (alpha * 255).toInt(),
    (red * 255).toInt(),
    (green * 255).toInt(),
    (blue * 255).toInt(),
)

/** Pick a readable foreground (dark/white) for content drawn on [c]. */
fun onColor(c: Color): Color =
    if (c.luminance() > 0.45f) Color(0xFF14181A) else Color.White

/**
 * Alpha is dropped before measuring, so translucency never affects the result. For example, mid
 * gray (0.5 per channel) gives about 0.21, so onColor picks white; pure white gives 1.0, so
 * onColor picks the dark color.
 */
private fun Color.luminance(): Float = Color(red, green, blue).run {
    // This linearizes an sRGB channel. Values up to 0.03928 use the linear segment, e.g. 0.02
    // becomes about 0.0015. Larger values use the 2.4 power curve.
    fun ch(v: Float): Float = if (v <= 0.03928f) v / 12.92f else Math.pow(((v + 0.055f) / 1.055f).toDouble(), 2.4).toFloat()
    // The channel weights sum to 1, so the result stays in 0..1.
    0.2126f * ch(red) + 0.7152f * ch(green) + 0.0722f * ch(blue)
}

/** Radial-gradient backdrop that gives the glass themes their depth. */
@Composable
fun GlassBackdrop(modifier: Modifier = Modifier) {
    // Read during composition, so the draw lambda uses the accent that is current at that point.
    val accent = Palette.accent
    // Shapes paint in call order, and each blob blends over the base fill.
    Canvas(modifier) {
        // The gradient has no start or end, so it spans the canvas diagonally from top-left to
        // bottom-right.
        drawRect(
            brush = Brush.linearGradient(
                listOf(Color(0xFF0B0820), Color(0xFF120A2C), Color(0xFF070512))
            )
        )
        // Position is given as fractions of the canvas size, and the radius as a fraction of its
        // larger side. The gradient fades to transparent exactly at the circle's edge, so no hard
        // rim shows. On a 1000×2000 canvas, blob(0.18f, 0.12f, 0.6f, …) is centered at (180, 240)
        // with radius 1200.
        fun blob(xf: Float, yf: Float, r: Float, c: Color) = drawCircle(
            brush = Brush.radialGradient(
                listOf(c, c.copy(alpha = 0f)),
                center = Offset(size.width * xf, size.height * yf),
                radius = size.maxDimension * r
            ),
            radius = size.maxDimension * r,
            center = Offset(size.width * xf, size.height * yf)
        )
        // The accent glow sits top-left and a blue glow top-right. The pink glow's center lies
        // below the bottom edge (yf 1.05), so only its upper part shows.
        blob(0.18f, 0.12f, 0.6f, accent.copy(alpha = 0.55f))
        blob(0.88f, 0.22f, 0.5f, Color(0xFF38BDF8).copy(alpha = 0.38f))
        blob(0.62f, 1.05f, 0.65f, Color(0xFFEC4899).copy(alpha = 0.36f))
    }
}

// Type scale (13sp body, big display type). Text is further scaled by
// TextSize.scale through the font scale set in CloudStreamTheme.
private val base get() = TextStyle(color = Palette.text, fontFamily = Inter)
/**
 * Display styles swap in InterDisplay; every other style inherits Inter and Palette.text from base
 * unless it overrides the color.
 */
private val typography get() = Typography(
    displayLarge = base.copy(
        fontSize = 40.sp, fontWeight = FontWeight.ExtraBold,
        fontFamily = InterDisplay, letterSpacing = (-0.5).sp, lineHeight = 44.sp,
    ),
    displayMedium = base.copy(
        fontSize = 32.sp, fontWeight = FontWeight.ExtraBold,
        fontFamily = InterDisplay, lineHeight = 36.sp,
    ),
    headlineSmall = base.copy(fontSize = 22.sp, fontWeight = FontWeight.Bold),
    titleLarge = base.copy(fontSize = 18.sp, fontWeight = FontWeight.Bold),
    titleMedium = base.copy(fontSize = 15.sp, fontWeight = FontWeight.SemiBold),
    titleSmall = base.copy(fontSize = 13.sp, fontWeight = FontWeight.SemiBold),
    bodyLarge = base.copy(fontSize = 15.sp, lineHeight = 21.sp),
    bodyMedium = base.copy(color = Palette.muted, fontSize = 13.sp, lineHeight = 18.sp),
    bodySmall = base.copy(color = Palette.muted, fontSize = 11.sp),
    labelLarge = base.copy(fontSize = 15.sp, fontWeight = FontWeight.SemiBold),
    labelMedium = base.copy(fontSize = 12.sp, fontWeight = FontWeight.SemiBold),
    labelSmall = base.copy(fontSize = 10.sp, fontWeight = FontWeight.SemiBold),
)

/** Apply the active palette's colors. Read-derived (recomposes on theme change). */
@Composable
private fun ThemedContent(content: @Composable () -> Unit) {
    // Color roles not set here keep darkColorScheme's defaults.
    MaterialTheme(
        colorScheme = darkColorScheme(
            primary = Palette.accent,
            onPrimary = Palette.onAccent,
            secondaryContainer = Palette.accent.copy(alpha = 0.25f),
            onSecondaryContainer = Palette.text,
            background = Palette.background,
            onBackground = Palette.text,
            surface = Palette.surface,
            onSurface = Palette.text,
            surfaceVariant = Palette.surfaceHigh,
            onSurfaceVariant = Palette.muted,
            outline = Palette.outline,
            // Glass themes use the translucent `panel` for the surface
            // containers; opaque themes keep their normal surfaces.
            surfaceContainer = if (Palette.isGlass) Palette.panel else Palette.surface,
            surfaceContainerLow = if (Palette.isGlass) Palette.panel else Palette.surface,
            surfaceContainerHigh = if (Palette.isGlass) Palette.panel else Palette.surfaceHigh,
            surfaceContainerHighest = if (Palette.isGlass) Palette.panel else Palette.surfaceHigh,
        ),
        typography = typography,
        content = content,
    )
}

/**
 * This must wrap the app content so that every descendant sees the scaled density and the chosen
 * direction.
 */
@Composable
fun CloudStreamTheme(content: @Composable () -> Unit) {
    // The outer density is captured before it is overridden. Only fontScale changes, so dp sizes
    // stay the same while sp text grows: with fontScale 1.0 and TextSize.scale 1.2, 13sp body text
    // renders like 15.6sp.
    val base = LocalDensity.current
    // Scale fontScale by TextSize.scale so text resizes; dp sizing unchanged.
    CompositionLocalProvider(
        LocalDensity provides Density(base.density, base.fontScale * TextSize.scale),
        // Mirror the whole layout for RTL languages — drives Row order,
        // alignment and scroll direction globally without per-layout edits.
        LocalLayoutDirection provides if (I18n.rtl) LayoutDirection.Rtl else LayoutDirection.Ltr,
    ) {
        // This call sits inside the provider so that MaterialTheme and the content read the
        // overridden locals.
        ThemedContent(content)
    }
}

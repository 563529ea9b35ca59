/*
 * Maps the current ThemeState (mode, tint level, accent hexes, artwork colour, blur flag) to
 * Compose colours and a brush on every read, storing no results. Structural surfaces pick a base
 * colour per mode and then pass through tinted, which blends that base toward the accent hex.
 * Accent prefers the artwork colour over the hex swatch, and accent2, accentBrush and onAccent all
 * build on it. Bar, panel and card derive from surface, so changing one mode's surface shifts all
 * three.
 */
package io.github.zenvevio.cloudstream.ui

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp

/**
 * Theme-aware colour tokens. Every getter reads [ThemeState], which is snapshot state,
 * so anything calling these during composition recomposes the moment the mode, accent,
 * tint, blur or artwork changes. Nothing is threaded through props.
 *
 * Two deliberate exceptions:
 *  - [text] never changes: text stays white in every mode.
 *  - semantic/provider colours ([live], [tmdb], …) keep a fixed identity, whatever accent
 *    the user picked.
 */
object Palette {
    /**
     * Read on each access rather than stored, so every getter below sees the mode current at call
     * time.
     */
    private val mode: ThemeMode get() = ThemeState.mode

    /** How strongly the personal accent leaks into the structural surfaces (0–1). */
    private val tintAmount: Float
        get() = when (ThemeState.tint) {
            // Worked example: tint 1 makes lerp mix 6% accent into the base, and tint 2 mixes 14%.
            // Tinting reads accentHex directly, not accent, so an artwork colour never tints the
            // surfaces.
            1 -> 0.06f
            2 -> 0.14f
            else -> 0f // no tint: each mode keeps its own neutral surfaces
        }

    /** Mix a surface toward the accent per the tint setting. Glass stays untouched. */
    private fun tinted(c: Color): Color =
        if (tintAmount == 0f || mode == ThemeMode.GLASS) c
        else lerp(c, colorOf(ThemeState.accentHex), tintAmount)

    /** App backdrop. */
    val background: Color
        get() = tinted(
            when (mode) {
                // The GLASS base is always returned unchanged, because tinted skips glass mode
                // whatever the tint level.
                ThemeMode.MIDNIGHT -> Color(0xFF0A0F1C)
                ThemeMode.AMOLED -> Color(0xFF000000)
                ThemeMode.CINEMA -> Color(0xFF0B1216)
                ThemeMode.DARK -> Color(0xFF0C0C10)
                ThemeMode.GLASS -> Color(0xFF0B0820)
            }
        )

    /**
     * Navigation rail fill. In GLASS it is translucent white over whatever lies beneath, and in
     * AMOLED it equals the background.
     */
    val rail: Color
        get() = tinted(
            when (mode) {
                ThemeMode.MIDNIGHT -> Color(0xFF0D1324)
                ThemeMode.AMOLED -> Color(0xFF000000)
                ThemeMode.CINEMA -> Color(0xFF0A1014)
                ThemeMode.DARK -> Color(0xFF09090C)
                ThemeMode.GLASS -> Color.White.copy(alpha = 0.07f)
            }
        )

    /**
     * Also the source for bar, panel and card, which keep this colour (tint included) but replace
     * its alpha.
     */
    val surface: Color
        get() = tinted(
            when (mode) {
                ThemeMode.MIDNIGHT -> Color(0xFF121A2E)
                ThemeMode.AMOLED -> Color(0xFF0B0B0D)
                ThemeMode.CINEMA -> Color(0xFF15212A)
                ThemeMode.DARK -> Color(0xFF17171C)
                ThemeMode.GLASS -> Color.White.copy(alpha = 0.08f)
            }
        )

    /**
     * Raised fill that sits one step above surface in every mode: a higher channel value, or a
     * higher white alpha under GLASS.
     */
    val surfaceHigh: Color
        get() = tinted(
            when (mode) {
                ThemeMode.MIDNIGHT -> Color(0xFF1C2742)
                ThemeMode.AMOLED -> Color(0xFF17171B)
                ThemeMode.CINEMA -> Color(0xFF1F2E39)
                ThemeMode.DARK -> Color(0xFF25252C)
                ThemeMode.GLASS -> Color.White.copy(alpha = 0.13f)
            }
        )

    /** True while the glass mode is active. */
    val isGlass: Boolean get() = mode == ThemeMode.GLASS

    /**
     * The navigation chrome's fill. With blur enabled it is translucent so the backdrop
     * shows through; otherwise it is near-opaque.
     */
    val bar: Color get() = surface.copy(alpha = if (ThemeState.blur) 0.72f else 0.96f)

    /**
     * Chrome panels. Under [ThemeMode.GLASS] this is the glass material's solid fill;
     * every other mode uses its surface fully opaque.
     */
    val panel: Color
        get() = if (mode == ThemeMode.GLASS) Glass.solid else surface.copy(alpha = 1f)

    /**
     * Card fill at near-full alpha, so text laid over artwork stays legible regardless of
     * how bright the background is.
     */
    val card: Color
        get() = (if (mode == ThemeMode.GLASS) Color(0xFF1A1532) else surface).copy(alpha = 0.92f)

    /**
     * Not passed through tinted, so the tint setting never affects outlines. MIDNIGHT, AMOLED and
     * DARK share the fallback colour.
     */
    val outline: Color
        get() = when (mode) {
            ThemeMode.CINEMA -> Color(0xFF2B3C48)
            ThemeMode.GLASS -> Color.White.copy(alpha = 0.18f)
            else -> Color(0xFF34343C)
        }

    /**
     * Primary action / focused-state colour.
     * Resolution order: the artwork-derived colour (when enabled) → the user's accentHex swatch.
     * Because this is a snapshot-backed getter, anything reading it recolours the instant
     * [ThemeState.artwork] or [ThemeState.accentHex] changes.
     */
    val accent: Color
        get() {
            // `artwork` may be null, in which case the accentHex swatch is used.
            if (ThemeState.fromArtwork) ThemeState.artwork?.let { return it }
            // Reached when artwork mode is off or no artwork colour is set. The colour is built
            // from the stored accentHex by colorOf.
            return colorOf(ThemeState.accentHex)
        }

    /**
     * The theme's second colour, the other end of [accentBrush]. Uses accent2Hex unless the
     * artwork colour is in effect; otherwise falls back to [accent].
     */
    val accent2: Color
        get() = (
            if (ThemeState.accent2Hex != null &&
                !(ThemeState.fromArtwork && ThemeState.artwork != null)
            ) colorOf(ThemeState.accent2Hex!!) else null
        ) ?: accent

    /** Horizontal two-stop accent sweep. */
    val accentBrush: Brush get() = Brush.horizontalGradient(listOf(accent, accent2))

    /** Foreground to draw ON an [accent] fill so it stays readable for any accent colour. */
    val onAccent: Color get() = onColor(accent)

    /**
     * A plain val, not a getter, so it reads no snapshot state and never triggers recomposition.
     */
    val text = Color(0xFFFFFFFF)

    /**
     * Only CINEMA and MIDNIGHT get their own muted shade. AMOLED, DARK and GLASS share the
     * fallback.
     */
    val muted: Color
        get() = when (mode) {
            ThemeMode.CINEMA -> Color(0xFF9DB0BC)
            ThemeMode.MIDNIGHT -> Color(0xFF9AA6C2)
            else -> Color(0xFFA1A1AA)
        }

    /**
     * Fixed white, independent of mode and accent, so focused items are marked the same way in
     * every theme.
     */
    val focusRing = Color(0xFFFFFFFF)

    /**
     * Status colours are plain vals, unaffected by mode, tint or accent.
     */
    val error = Color(0xFFF87171)
    val warning = Color(0xFFF59E0B)

    // Semantic & provider colours — these never change with the theme or the accent.
    val live = Color(0xFFE11D48)
    val newEpisodes = Color(0xFFFF9F1C)
    val tmdb = Color(0xFF01B4E4)
    val imdb = Color(0xFFF5C518)
    val anilist = Color(0xFF3DB4F2)
    val watched = Color(0xFF4ADE80)

    /** Glow tints behind the wide Home screen. */
    val violet = Color(0xFF8B5CF6)
    val sky = Color(0xFF38BDF8)
}

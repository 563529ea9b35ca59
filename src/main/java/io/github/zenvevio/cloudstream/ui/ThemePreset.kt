/*
 * Defines fixed theme presets; ThemeState.apply copies a preset's mode, accent and optional
 * gradient colour into state, and getPreset finds the preset that matches the current look.
 */
package io.github.zenvevio.cloudstream.ui

/** One-tap looks combining mode + accent (and an optional gradient colour). */
enum class ThemePreset(
    val label: String,
    val mode: ThemeMode,
    val accent: String,
    val accent2: String? = null,
) {
    GOAT_GOLD("Goat Gold", ThemeMode.CINEMA, "#ffcf33"),
    CRIMSON_NIGHT("Crimson Night", ThemeMode.DARK, "#e8194f"),
    /**
     * This is the only preset with a second colour, so applying it sets a gradient accent.
     */
    MATCHDAY("Matchday", ThemeMode.CINEMA, "#ff7a1a", "#e3261b"),
    OCEAN_GLASS("Ocean Glass", ThemeMode.GLASS, "#22b8f0"),
    AURORA_GLASS("Aurora Glass", ThemeMode.GLASS, "#8b5cf6"),
    ROSE_GLASS("Rose Glass", ThemeMode.GLASS, "#f0468c"),
    EMERALD_BLACK("Emerald Black", ThemeMode.AMOLED, "#10b981"),
    DEEP_SEA("Deep Sea", ThemeMode.MIDNIGHT, "#3b82f6"),
}

package io.github.zenvevio.cloudstream.ui

// A user-defined theme.
data class CustomTheme(
    val name: String,
    val mode: ThemeMode,
    val accent: String, val accent2: String?,
    val tint: Int,
)

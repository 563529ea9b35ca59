/*
 * Lists the base theme modes, each with its display label.
 */
package io.github.zenvevio.cloudstream.ui

enum class ThemeMode(val label: String) {
    CINEMA("Cinema"),
    DARK("Dark"),
    AMOLED("AMOLED black"),
    MIDNIGHT("Midnight blue"),
    GLASS("Liquid glass"),
}

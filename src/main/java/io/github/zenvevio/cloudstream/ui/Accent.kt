/*
 * Fixed accent choices in declaration order; each hex value is a six-digit '#rrggbb' string, and
 * label is the display text.
 */
package io.github.zenvevio.cloudstream.ui

// Accent presets: display label and hex colour.
enum class Accent(val label: String, val hex: String) {
    GOLD("Gold", "#ffcf33"),
    CRIMSON("Crimson", "#e8194f"),
    SUNSET("Sunset", "#f97316"),
    EMERALD("Emerald", "#10b981"),
    TEAL("Teal", "#14b8a6"),
    OCEAN("Ocean", "#3b82f6"),
    VIOLET("Violet", "#8b5cf6"),
    ROSE("Rose", "#ec4899"),
}

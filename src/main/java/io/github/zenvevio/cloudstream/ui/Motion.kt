/*
 * Lists the motion choices, each pairing a display label with a multiplier: FAST halves and OFF
 * zeroes what NORMAL leaves unchanged.
 */
package io.github.zenvevio.cloudstream.ui

// Motion preference with the scale factor it applies.
enum class Motion(val label: String, val factor: Float) {
    OFF("Off", 0f),
    FAST("Fast", 0.5f),
    NORMAL("Normal", 1f);
}

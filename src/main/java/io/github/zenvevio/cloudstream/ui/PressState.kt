/*
 * Mutable holder for a press timestamp and two flags, without logic.
 */
package io.github.zenvevio.cloudstream.ui

internal class PressState {
    var pressedAt = 0L
    var pressedUnselected = false
    var focused = false
}

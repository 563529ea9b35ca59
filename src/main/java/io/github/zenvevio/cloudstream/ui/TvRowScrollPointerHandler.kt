/*
 * Turns mouse input on a lazy row into hover state and drag scrolling. The hover result goes into
 * the shared hovered flag. A press followed by horizontal movement beyond touch slop becomes a
 * drag that scrolls the row directly. Press, move and release share the local start position, last
 * position and pressed/dragging flags, which persist for as long as the pointer-input block runs.
 */
package io.github.zenvevio.cloudstream.ui

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.PointerType
import kotlin.math.abs

// Tracks mouse hover over the row and lets a mouse drag scroll it.
internal class TvRowScrollPointerHandler(
    private val state: LazyListState,
    private val hovered: MutableState<Boolean>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        var rawStartX = 0f
        var rawLastX = 0f
        var rawPressed = false
        var rawDragging = false
        awaitPointerEventScope {
            while (true) {
                val event = awaitPointerEvent(PointerEventPass.Initial)
                // Only the first mouse change is used; events with no mouse change skip the whole
                // state machine.
                val change = event.changes.firstOrNull { it.type == PointerType.Mouse } ?: continue
                when (event.type) {
                    PointerEventType.Exit -> hovered.value = false
                    PointerEventType.Press -> {
                        hovered.value = true
                        rawPressed = true
                        rawDragging = false
                        rawStartX = change.position.x
                        rawLastX = rawStartX
                    }
                    PointerEventType.Release -> {
                        // Consuming the release after a drag keeps children from treating the
                        // drag's end as a click.
                        if (rawDragging) {
                            change.consume()
                        }
                        rawPressed = false
                        rawDragging = false
                    }
                    PointerEventType.Move -> {
                        hovered.value = true
                        if (rawPressed && change.pressed) {
                            // Dragging begins only once x has moved more than touch slop from the
                            // press point, so small jitter still counts as a click.
                            if (!rawDragging && abs(change.position.x - rawStartX) > viewConfiguration.touchSlop) {
                                rawDragging = true
                            }
                            if (rawDragging) {
                                // The delta is last minus current, so moving the mouse 30 px left
                                // gives +30 and scrolls the row forward, making the content follow
                                // the pointer.
                                state.dispatchRawDelta(rawLastX - change.position.x)
                                change.consume()
                            }
                            rawLastX = change.position.x
                        }
                    }
                    else -> hovered.value = true
                }
            }
        }
    }
}

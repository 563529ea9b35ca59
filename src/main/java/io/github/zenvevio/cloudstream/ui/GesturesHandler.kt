/*
 * Runs one pointer loop per gesture. The first touch fixes which side is adjusted and reads the
 * starting level from the window brightness or the music stream volume. Later events either pass
 * the zoom factor to onPinch or, once a drag is recognised, move the level and publish it through
 * indicator.
 */
package io.github.zenvevio.cloudstream.ui

import android.app.Activity
import android.media.AudioManager
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlin.math.abs

/**
 * Touch gestures for the playback surface: a vertical drag on the left half
 * adjusts the screen brightness, on the right half the media volume; two
 * fingers report the pinch zoom instead.
 */
internal class GesturesHandler(
    private val locked: Boolean,
    private val activity: Activity?,
    private val audio: AudioManager,
    private val onPinch: (Float) -> Unit,
    private val indicator: MutableState<Pair<Boolean, Float>?>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // When locked, no gesture loop is installed at all, so touches reach other handlers
        // untouched.
        if (locked) return
        awaitEachGesture {
            val down = awaitFirstDown(requireUnconsumed = false)
            val start = down.position
            val leftSide = start.x < size.width / 2
            var value =
                if (leftSide) {
                    // A negative screenBrightness means no window override is set, so the drag
                    // starts from the middle value 0.5.
                    activity?.window?.attributes?.screenBrightness?.takeIf { it >= 0f } ?: 0.5f
                } else {
                    audio.getStreamVolume(AudioManager.STREAM_MUSIC).toFloat() /
                        audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
                }
            var dir = 0 // 0 undecided, 1 vertical, 2 pinch
            var total = 0f
            while (true) {
                val event = awaitPointerEvent()
                if (event.changes.size >= 2) {
                    // Two fingers (pinch-to-zoom): claim the gesture so swipes
                    // never also fire.
                    onPinch(event.calculateZoom())
                    event.changes.forEach { it.consume() }
                    // Once a pinch is seen, dir stays 2 until the gesture ends, so lifting back to
                    // one finger never turns into a drag.
                    dir = 2
                } else if (dir != 2) {
                    val change = event.changes.first()
                    val delta = change.position.y - change.previousPosition.y
                    total += delta
                    // Until vertical travel passes twice the touch slop, moves are not consumed,
                    // so taps and other detectors still see them.
                    if (dir == 0 && abs(total) > viewConfiguration.touchSlop * 2) dir = 1
                    if (dir == 1) {
                        // A drag across 80% of the height covers the whole 0 to 1 range, and
                        // upward moves have negative delta, so they raise the value. With height
                        // 1000, delta -80 adds 0.1.
                        value = (value - delta / (size.height * 0.8f)).coerceIn(0f, 1f)
                        if (leftSide) {
                            activity?.window?.let {
                                val lp = it.attributes
                                // The 0.01 floor keeps the window from going fully dark, while
                                // value itself may reach 0.
                                lp.screenBrightness = value.coerceAtLeast(0.01f)
                                it.attributes = lp
                            }
                        } else {
                            val max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
                            // The index is truncated: with max 15 and value 0.5, volume becomes 7.
                            // Flags 0 shows no system volume panel.
                            audio.setStreamVolume(AudioManager.STREAM_MUSIC, (value * max).toInt(), 0)
                        }
                        indicator.value = leftSide to value
                        change.consume()
                    }
                }
                // The gesture ends only when every pointer has lifted; awaitEachGesture then waits
                // for the next first down.
                if (event.changes.none { it.pressed }) break
            }
        }
    }
}

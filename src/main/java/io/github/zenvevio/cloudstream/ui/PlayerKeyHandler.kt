/*
 * Maps each key-down to a player action and returns whether the key was consumed. Shared states
 * pick the branch: controls (overlay shown), sheet (an open panel) and countdownLeft. While the
 * overlay or a sheet is up, dpad keys return false so focus navigation handles them, while media
 * keys act in every state.
 */
package io.github.zenvevio.cloudstream.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.type
import io.github.zenvevio.cloudstream.player.PlayerController

/** D-pad / media keys on the playback surface — remote-friendly control. */
internal class PlayerKeyHandler(
    private val controller: PlayerController,
    private val zap: (Int) -> Boolean,
    private val playNext: () -> Unit,
    private val poke: MutableIntState,
    private val controls: MutableState<Boolean>,
    private val sheet: MutableState<Sheet?>,
    private val countdownLeft: MutableIntState,
) : (KeyEvent) -> Boolean {

    /**
     * Lets an instance be passed wherever a (KeyEvent) -> Boolean callback is expected.
     */
    override operator fun invoke(event: KeyEvent): Boolean = handleKey(event)

    fun handleKey(e: KeyEvent): Boolean {
        // Key-up and other event types stay unconsumed, so each press acts once.
        if (e.type != KeyEventType.KeyDown) return false
        // Any key press refreshes the idle-hide timer, dpad nav included.
        poke.intValue++
        return when (e.nativeKeyEvent.keyCode) {
            android.view.KeyEvent.KEYCODE_DPAD_CENTER,
            android.view.KeyEvent.KEYCODE_ENTER -> when {
                // Order matters: with no overlay or sheet, a positive countdown wins over segment
                // skipping, which wins over pause toggling.
                !controls.value && sheet.value == null && countdownLeft.intValue > 0 -> {
                    playNext(); true
                }

                !controls.value && sheet.value == null && controller.activeSegment != null -> {
                    controller.skipSegment(); true
                }

                // Returning false lets the focused control in the overlay or sheet receive the
                // press.
                controls.value || !controller.started || sheet.value != null -> false

                else -> {
                    // Showing the overlay here means the next center press reaches its focused
                    // control instead of toggling again.
                    controller.togglePause(); controls.value = true; true
                }
            }

            android.view.KeyEvent.KEYCODE_DPAD_LEFT -> if (
                controls.value || !controller.started ||
                sheet.value != null
            ) {
                false
            } else {
                // Rewind and fast-forward below use three times this step.
                controller.seekBy(-10_000); true
            }

            android.view.KeyEvent.KEYCODE_DPAD_RIGHT -> if (
                controls.value || !controller.started ||
                sheet.value != null
            ) {
                false
            } else {
                controller.seekBy(10_000); true
            }

            android.view.KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE,
            android.view.KeyEvent.KEYCODE_SPACE -> {
                controller.togglePause(); true
            }

            android.view.KeyEvent.KEYCODE_MEDIA_PLAY -> {
                controller.resume(); true
            }

            android.view.KeyEvent.KEYCODE_MEDIA_PAUSE -> {
                controller.pause(); true
            }

            android.view.KeyEvent.KEYCODE_MEDIA_NEXT -> {
                // With no next item nothing happens, yet the key is still reported as consumed.
                controller.next?.let {
                    Nav.replace(
                        Screen.Player(
                            controller.api, controller.response, it
                        )
                    )
                }
                true
            }

            android.view.KeyEvent.KEYCODE_MEDIA_REWIND -> {
                controller.seekBy(-30_000); true
            }

            android.view.KeyEvent.KEYCODE_MEDIA_FAST_FORWARD -> {
                controller.seekBy(30_000); true
            }

            // Channel and page keys zap.
            android.view.KeyEvent.KEYCODE_PAGE_UP -> zap(-1)
            // The result of zap becomes the return value, so a zap that returns false leaves the
            // key unconsumed.
            android.view.KeyEvent.KEYCODE_PAGE_DOWN -> zap(1)
            android.view.KeyEvent.KEYCODE_CHANNEL_UP -> zap(-1)
            android.view.KeyEvent.KEYCODE_CHANNEL_DOWN -> zap(1)

            android.view.KeyEvent.KEYCODE_DPAD_UP,
            android.view.KeyEvent.KEYCODE_DPAD_DOWN,
            android.view.KeyEvent.KEYCODE_MENU -> if (controls.value || !controller.started || sheet.value != null) {
                false
            } else {
                controls.value = true; true
            }

            else -> false
        }
    }
}

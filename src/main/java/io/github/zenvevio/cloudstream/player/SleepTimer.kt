/*
 * Keeps one app-wide sleep timer in Compose state, so anything reading until, atEnd, on or label
 * recomposes when set changes them. set is the only writer. Stopping playback is left to whoever
 * checks these values.
 */
package io.github.zenvevio.cloudstream.player

import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf

/// Sleep timer: stop playback at an end time OR at the end of the current episode.
/// A single shared state.
object SleepTimer {
    /**
     * Each number is meant for set: minutes, 0 for off, -1 for end of episode.
     */
    val choices = listOf(
        0 to "Off", 15 to "15 minutes", 30 to "30 minutes", 45 to "45 minutes",
        60 to "1 hour", 90 to "1 hour 30 minutes", -1 to "End of this episode",
    )

    private val untilState = mutableLongStateOf(0L)
    /** Absolute wall-clock ms when playback should stop, or 0 = no timed stop. */
    var until: Long
        get() = untilState.longValue
        private set(v) { untilState.longValue = v }
    private val atEndState = mutableStateOf(false)
    /** Stop when the current episode finishes. */
    var atEnd: Boolean
        get() = atEndState.value
        private set(v) { atEndState.value = v }

    /** Positive minutes start a timed stop, a negative value stops at the end of the episode, 0 turns it off. */
    fun set(minutes: Int) {
        atEnd = minutes < 0
        // A positive value clears atEnd and a negative one zeroes until, so the two modes are
        // never both on. The Long factor keeps minutes * 60 000 in Long range.
        until = if (minutes > 0) System.currentTimeMillis() + minutes * 60_000L else 0L
    }

    fun off() = set(0)
    val on: Boolean get() = until > 0L || atEnd

    /** Human status label, or null when off. */
    fun label(now: Long = System.currentTimeMillis()): String? {
        if (atEnd) return "End of episode"
        if (until > now) {
            // Rounds up to whole minutes: 61 000 ms left gives (61 000 + 59 999) / 60 000 = 2.
            val mins = ((until - now) + 59_999) / 60_000
            return "$mins min"
        }
        return null
    }
}

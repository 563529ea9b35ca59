package io.github.zenvevio.cloudstream

import java.io.File
import java.io.IOException

object Downloads {
    enum class State { QUEUED, RUNNING, PAUSED, DONE, FAILED }

    data class Item(
        val id: String,
        val profile: String? = null,
        /** Plugin that fetched this item. */
        val apiName: String? = null,
        val url: String,
        val title: String,
        val poster: String? = null,
        val type: String? = null,
        val data: String? = null,
        val label: String? = null,
        val season: Int? = null,
        val episode: Int? = null,
        val episodeName: String? = null,
        val file: String? = null,
        val state: State = State.QUEUED,
        val bytes: Long = 0,
        val total: Long = 0,
        val segmentsDone: Int = 0,
        val segments: Int = 0,
        val error: String? = null,
        val created: Long = 0,
        val source: String? = null,
        val headers: Map<String, String>? = null,
        val hls: Boolean = false,
        val subtitles: List<String>? = null,
        val retried: Boolean = false,
        // The stream the user last picked for this item; prefName is its whole display line.
        val prefName: String? = null,
        val prefSource: String? = null,
        val maxHeight: Int = 0,
        /** For direct streams: how many segments to pull in parallel (1 = a plain download). */
        val chunks: Int = 1,
        /** Which chunks are already on disk, one '1' or '0' per chunk. */
        val chunksDone: String? = null,
        /** Measured download speed in bytes per second. */
        val speed: Long = 0,
        val tries: Int = 0, // consecutive failed attempts
        val audio: String? = null,
        // A separate audio stream not yet muxed in.
        val audioFile: String? = null,
    ) {
        val displayTitle: String
            get() =
                if (episode != null) buildString {
                    append(title)
                    // For example, title "Show", season 1, episode 3 and name "Pilot" give "Show ·
                    // S01E03 · Pilot". padStart only pads, so episode 123 stays "123".
                    if (season != null) append(" · S${season.toString().padStart(2, '0')}E${episode.toString().padStart(2, '0')}")
                    else append(" · E$episode")
                    episodeName?.let { append(" · $it") }
                } else title
        val progress: Float
            get() = when {
                total > 0 -> (bytes.toFloat() / total).coerceIn(0f, 1f)
                segments > 0 -> (segmentsDone.toFloat() / segments).coerceIn(0f, 1f)
                else -> 0f
            }
    }

    private class Joined(val file: File, val initLength: Int, val starts: LongArray)

    // Smoothed transfer rate in bytes per second, updated at most every 0.4 s.
    private class Meter {
        private var lastTime = 0L
        private var speed = 0L
        private var lastBytes = -1L

        @Synchronized
        fun tick(bytes: Long): Long {
            val now = System.nanoTime()
            // The first call only records a baseline and returns the initial speed of 0.
            if (lastBytes < 0L) {
                lastBytes = bytes
                lastTime = now
                return speed
            }
            val seconds = (now - lastTime) / 1e9
            // Calls within 0.4 s return the old speed without moving the baseline, so the next
            // sample spans the whole interval.
            if (seconds >= 0.4) {
                // The clamp stops a drop in bytes from giving a negative rate.
                val current = ((bytes - lastBytes) / seconds).toLong().coerceAtLeast(0L)
                // Blends 70% old and 30% new: old 1000 and new 2000 give 1300. A zero speed is
                // replaced outright by the new sample.
                speed = if (speed != 0L) (speed * 0.7 + current * 0.3).toLong() else current
                lastBytes = bytes
                lastTime = now
            }
            return speed
        }
    }

    private class NoRanges : IOException("The server sent the whole file instead of a part")
}

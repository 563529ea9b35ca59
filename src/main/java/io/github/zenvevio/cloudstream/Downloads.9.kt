package io.github.zenvevio.cloudstream

/**
 * Groups the download lifecycle enum and the immutable record for one download; the object holds
 * no state of its own.
 */
object Downloads {

    /**
     * Lifecycle of a download. Progress treats DONE as complete whatever the counters say, and
     * secondsLeft gives an estimate only while RUNNING.
     */
    enum class State { QUEUED, RUNNING, PAUSED, DONE, FAILED }

    /**
     * Immutable record of one download. The counters default to zero, so a new item reads as
     * QUEUED with unknown progress.
     */
    data class Item(
            val id: String,
            val profile: String,
            val apiName: String,
            val url: String,
            val title: String,
            val poster: String?,
            val type: String,
            val data: String,
            val label: String?,
            val season: Int?,
            val episode: Int?,
            val episodeName: String?,
            /** File name of the download; null until one is set. */
            val file: String? = null,
            val state: State = State.QUEUED,
            val bytes: Long = 0,
            val total: Long = 0,
            val segmentsDone: Int = 0,
            val segments: Int = 0,
            val error: String? = null,
            val created: Long = System.currentTimeMillis(),
            val source: String? = null,
            val headers: Map<String, String> = emptyMap(),
            val hls: Boolean = false,
            val subtitles: List<String> = emptyList(),
            val retried: Boolean = false,
            /** repository picked for this download */
            val prefName: String? = null,
            /** that repository's source URL, paired with prefName */
            val prefSource: String? = null,
            /** preferred maximum video height */
            val maxHeight: Int = 0,
            /** how many ranges a single file is split into */
            val chunks: Int = 0,
            /** chunk indices already finished */
            val chunksDone: String = "",
            /** transfer speed in bytes per second */
            val speed: Long = 0,
            /** failed-attempt count */
            val tries: Int = 0,
            /** picked audio stream for a multi-audio download; null => video only */
            val audio: String? = null,
            /** file name of the picked audio-only file */
            val audioFile: String? = null,
    ) {
        /**
         * Fraction done, or -1.0 when unknown. Segment counts take precedence over byte counts: 3
         * of 12 segments gives 0.25 even when total is known.
         */
        val progress: Double get() = when {
            state == State.DONE -> 1.0
            segments > 0 -> segmentsDone.toDouble() / segments
            total > 0 -> bytes.toDouble() / total
            else -> -1.0
        }
        /**
         * True whenever label is set, whatever season and episode hold.
         */
        val isEpisode: Boolean get() = label != null

        /** Remaining bytes (or an estimate from the remaining segments) divided by the speed.
         * -1 when it can't be estimated (not running, no speed, or both lengths unknown). */
        val secondsLeft: Long get() {
            if (state != State.RUNNING || speed <= 0) return -1
            // Bytes still to fetch. A known total takes precedence over the segment-based
            // estimate.
            val remaining = when {
                total > 0 -> total - bytes
                // Extrapolates from the average bytes per finished segment: 40000 bytes over 4 of
                // 10 segments gives 10000 × 6 = 60000 remaining.
                segments > 0 && segmentsDone > 0 ->
                        (bytes.toDouble() / segmentsDone * (segments - segmentsDone)).toLong()
                else -> return -1
            }
            // Integer division truncates. The coercion keeps the result from going negative when
            // bytes exceed total.
            return (remaining / speed).coerceAtLeast(0)
        }
    }

}

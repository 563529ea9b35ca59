package io.github.zenvevio.cloudstream

import com.fasterxml.jackson.annotation.JsonIgnoreProperties

// Watch History

// One resume record per (provider, movie-url). episodeData points at the exact episode
// last played (for series) and duration drives the resume %.
@JsonIgnoreProperties(ignoreUnknown = true) // tolerate unknown fields
data class WatchEntry(
    val apiName: String,
    val url: String,
    val name: String,
    val posterUrl: String?,
    val episodeData: String,
    val episodeLabel: String?,
    val position: Double,
    val duration: Double,
    val updatedAt: Long,
) {
    /**
     * Zero or negative duration gives 0; 45 of 90 gives 0.5, and a position past duration clamps
     * to 1.0.
     */
    val progress: Double get() = if (duration > 0) (position / duration).coerceIn(0.0, 1.0) else 0.0
    /**
     * 83 of 90 seconds is about 0.922, so it counts as finished.
     */
    val finished: Boolean get() = progress > 0.92
}

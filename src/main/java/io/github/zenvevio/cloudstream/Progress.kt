/*
 * Pairs a playback position with its duration; unknown JSON fields are ignored.
 */
package io.github.zenvevio.cloudstream

import com.fasterxml.jackson.annotation.JsonIgnoreProperties

@JsonIgnoreProperties(ignoreUnknown = true)
data class Progress(val position: Double, val duration: Double)

package io.github.zenvevio.cloudstream

import com.elvarex.cloudstream3.SubtitleFile
import com.elvarex.cloudstream3.utils.ExtractorLink

/**
 * A single streaming-link step: a [Link], a [Subtitle] or the final [Done].
 */
sealed interface LinkEvent {
    /** A resolved playable link. */
    data class Link(val link: ExtractorLink) : LinkEvent
    /** A subtitle track. */
    data class Subtitle(val subtitle: SubtitleFile) : LinkEvent
    /**
     * Resolution is over. [error] is the failure, if any; [timedOut] is true
     * if the operation ran out of time.
     */
    data class Done(val error: Throwable?, val timedOut: Boolean) : LinkEvent
}

// Plain stand-in for the NewPipe extractor's streams (org.schabi.newpipe.extractor.stream): YouTube can't be reached here, so getInfo throws.
package org.schabi.newpipe.extractor.stream

import org.schabi.newpipe.extractor.Image
import org.schabi.newpipe.extractor.InfoItem
import org.schabi.newpipe.extractor.StreamingService
import org.schabi.newpipe.extractor.unreachable

class StreamInfoItem(
    url: String,
    name: String,
    val uploaderName: String?,
    val thumbnails: List<Image>,
    /** In seconds. */
    val duration: Long,
) : InfoItem(url, name)

class MediaFormat(val suffix: String)

class AudioStream(val content: String, val format: MediaFormat?, val averageBitrate: Int)

class StreamInfo(val relatedItems: List<InfoItem>, val audioStreams: List<AudioStream>) {
    companion object {
        @JvmStatic
        fun getInfo(service: StreamingService, url: String): StreamInfo = unreachable("${service.name} stream $url")
    }
}

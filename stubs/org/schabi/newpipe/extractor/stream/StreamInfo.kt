// Plain stand-in for the NewPipe extractor's streams (org.schabi.newpipe.extractor.stream): streams from the `cs.newpipe` service.
package org.schabi.newpipe.extractor.stream

import org.schabi.newpipe.extractor.Image
import org.schabi.newpipe.extractor.InfoItem
import org.schabi.newpipe.extractor.StreamingService
import org.schabi.newpipe.extractor.fetch
import org.schabi.newpipe.extractor.query
import org.schabi.newpipe.extractor.streamItems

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
        fun getInfo(service: StreamingService, url: String): StreamInfo {
            // Fetches the stream from the cs.newpipe service instead of extracting it from the
            // site, as NewPipe does.
            val json = fetch("${service.name} stream $url", "/stream?" + query("url" to url))
            return StreamInfo(streamItems(json.path("related")), json.path("audioStreams").map {
                AudioStream(it.path("content").asText(), MediaFormat(it.path("format").asText()), it.path("bitrate").asInt())
            })
        }
    }
}

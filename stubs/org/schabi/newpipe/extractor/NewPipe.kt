// Plain stand-in for the NewPipe extractor (org.schabi.newpipe.extractor): YouTube can't be reached here, so lookups go through the
// Downloader to the service at the `cs.newpipe` setting (a stand-in) and throw a clear error without it; only the members Music.kt and App.kt call.
package org.schabi.newpipe.extractor

import org.schabi.newpipe.extractor.downloader.Downloader
import java.io.IOException

object NewPipe {
    @Volatile
    var downloader: Downloader? = null
        private set

    @JvmStatic
    fun init(downloader: Downloader) {
        this.downloader = downloader
    }
}

/** What every lookup of this stand-in throws. */
class ExtractionException(message: String) : IOException(message)

internal fun unreachable(what: String): Nothing =
    throw ExtractionException("$what: the NewPipe extractor is only a stand-in here and can't reach YouTube")

/** GETs [path] from the `cs.newpipe` service through the downloader given to [NewPipe.init]. */
internal fun fetch(what: String, path: String): com.fasterxml.jackson.databind.JsonNode {
    val base = System.getProperty("cs.newpipe") ?: unreachable(what)
    val downloader = NewPipe.downloader ?: throw ExtractionException("NewPipe.init wasn't called")
    return com.fasterxml.jackson.databind.ObjectMapper().readTree(downloader.get(base + path))
}

/** The stream items of a JSON array: url, name, uploaderName, thumbnail, duration (seconds). */
internal fun streamItems(array: com.fasterxml.jackson.databind.JsonNode): List<InfoItem> = array.map {
    org.schabi.newpipe.extractor.stream.StreamInfoItem(it.path("url").asText(), it.path("name").asText(),
        it.path("uploaderName").asText(), listOf(Image(it.path("thumbnail").asText(), 400)), it.path("duration").asLong())
}

private fun encode(s: String) = java.net.URLEncoder.encode(s, "UTF-8")
internal fun query(vararg pairs: Pair<String, String>) = pairs.joinToString("&") { "${it.first}=${encode(it.second)}" }

/** Something a search or a related list holds. */
open class InfoItem(val url: String, val name: String)

class Image(val url: String, val width: Int)

/** Builds search queries for a service. */
class SearchQueryHandlerFactory {
    fun fromQuery(query: String, contentFilters: List<String>, sortFilter: String) =
        SearchQueryHandler(query, contentFilters, sortFilter)
}

class SearchQueryHandler(val query: String, val contentFilters: List<String>, val sortFilter: String)

class StreamingService(val name: String) {
    val searchQHFactory = SearchQueryHandlerFactory()
}

object ServiceList {
    @JvmField
    val YouTube = StreamingService("YouTube")
}

// Plain stand-in for the NewPipe extractor (org.schabi.newpipe.extractor): YouTube can't be reached here, so every lookup throws a clear error; only the members Music.kt and App.kt call.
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

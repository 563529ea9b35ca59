// Plain stand-in for the NewPipe extractor's search (org.schabi.newpipe.extractor.search): results from the `cs.newpipe` service.
package org.schabi.newpipe.extractor.search

import org.schabi.newpipe.extractor.InfoItem
import org.schabi.newpipe.extractor.SearchQueryHandler
import org.schabi.newpipe.extractor.StreamingService
import org.schabi.newpipe.extractor.fetch
import org.schabi.newpipe.extractor.query
import org.schabi.newpipe.extractor.streamItems

/**
 * Fetches results from the cs.newpipe service rather than scraping the site; ignores sortFilter.
 */
class SearchInfo(val relatedItems: List<InfoItem>) {
    companion object {
        @JvmStatic
        fun getInfo(service: StreamingService, query: SearchQueryHandler): SearchInfo = SearchInfo(streamItems(
            fetch("${service.name} search for \"${query.query}\"",
                "/search?" + query("q" to query.query, "filter" to query.contentFilters.joinToString(","))).path("items")))
    }
}

// Plain stand-in for the NewPipe extractor's search (org.schabi.newpipe.extractor.search): YouTube can't be reached here, so getInfo throws.
package org.schabi.newpipe.extractor.search

import org.schabi.newpipe.extractor.InfoItem
import org.schabi.newpipe.extractor.SearchQueryHandler
import org.schabi.newpipe.extractor.StreamingService
import org.schabi.newpipe.extractor.unreachable

class SearchInfo(val relatedItems: List<InfoItem>) {
    companion object {
        @JvmStatic
        fun getInfo(service: StreamingService, query: SearchQueryHandler): SearchInfo =
            unreachable("${service.name} search for \"${query.query}\"")
    }
}

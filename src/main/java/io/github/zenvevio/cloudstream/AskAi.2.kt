/*
 * Builds an answer for a free-text request. It orders the candidate lists from askSources and
 * resolves them through askFound. When that yields no titles, it falls back to askPlain.
 */
package io.github.zenvevio.cloudstream

import kotlinx.coroutines.coroutineScope

/**
 * The Ask AI search. It gathers candidate titles for a request and answers
 * with the ones it could find; when none are found it falls back to the plain
 * keyword search instead of leaving the tab empty.
 */
object AskAi {

    /**
     * understood is true only when the titles came from the askFound path, and false when they
     * came from the keyword fallback.
     */
    class Answer(val titles: List<Discover.Title>, val understood: Boolean)

    suspend fun ask(request: String): Answer = coroutineScope {
        val (found, plot) = coroutineScope { askSources(request) }
        val grounded = describesPlot(request)

        // A plot description leads with the first five plot matches; any other
        // request leads with the found titles and only a few plot matches.
        val hunts = if (grounded) plot.take(5) + found + plot.drop(5)
            else found + plot.take(if (found.isEmpty()) 10 else 3)
        /**
         * Titles sharing a URL are kept once, in the first position they appear, so the lead order
         * chosen above survives.
         */
        val fromGroq = coroutineScope { askFound(hunts) }.filterNotNull().distinctBy { it.url }
        if (fromGroq.isNotEmpty()) return@coroutineScope Answer(fromGroq, true)

        // Nothing found — keyword fallback.
        val plain = coroutineScope { askPlain(request) }.flatten().distinctBy { it.url }
        Answer(plain, false)
    }
}

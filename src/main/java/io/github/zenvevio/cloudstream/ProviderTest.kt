/*
 * Runs a provider through home page, search, details and link extraction in that order, emitting
 * one Step per stage from a cold flow that does nothing until collected. The first home-page item
 * becomes the sample that seeds the search term and is preferred as the details target. Stage
 * failures are caught into the Step's detail text instead of thrown. The flow ends early when
 * nothing can be opened or no playable item exists.
 */
package io.github.zenvevio.cloudstream

import com.elvarex.cloudstream3.MainAPI
import com.elvarex.cloudstream3.SearchResponse
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.withTimeoutOrNull

/**
 * "Test this provider" diagnostics: run the real api's home page → search →
 * details → sources pipeline step by step and report pass/fail with timing.
 */
object ProviderTest {

    /**
     * The detail field holds either the exception text or a count summary, and ms holds the
     * elapsed wall-clock time for the stage.
     */
    data class Step(val name: String, val ok: Boolean, val detail: String, val ms: Long)

    fun run(api: MainAPI): Flow<Step> = flow {
        // Runs the block, capturing its outcome and how long it took in milliseconds.
        suspend fun <T> FlowCollector<Step>.timed(block: suspend () -> T): Pair<Result<T>, Long> {
            val t0 = System.currentTimeMillis()
            val r = runCatching { block() }
            // Elapsed time is returned for failures too, because runCatching turns a thrown
            // exception into a failed Result.
            return r to (System.currentTimeMillis() - t0)
        }

        var sample: SearchResponse? = null

        /**
         * Without a main page this step is skipped, so the search step is emitted first.
         */
        if (api.hasMainPage && api.mainPage.isNotEmpty()) {
            val (r, t) = timed {
                Engine.homePage(api, api.mainPage.first(), page = 1)
            }
            val items = r.getOrNull()?.items?.flatMap { it.list }.orEmpty()
            sample = items.firstOrNull()
            emit(
                Step(
                    "Home page",
                    items.isNotEmpty(),
                    r.exceptionOrNull()?.toString()
                        ?: "${items.size} items in “${api.mainPage.first().name}”",
                    t,
                )
            )
        }

        // search with the first word longer than two letters from the sample's title, else "the"
        val term = sample?.name?.split(' ')?.firstOrNull { it.length > 2 } ?: "the"
        val (sr, st) = timed {
            // A search that runs past 45 seconds or returns null yields an empty list, so it shows
            // as a failed "0 results" step with no error text.
            withTimeoutOrNull(45_000) { api.search(term, page = 1)?.items } ?: emptyList()
        }
        val found = sr.getOrNull() ?: emptyList()
        emit(
            Step(
                "Search “$term”",
                found.isNotEmpty(),
                sr.exceptionOrNull()?.toString() ?: "${found.size} results",
                st,
            )
        )
        val target = sample ?: found.firstOrNull()
        if (target == null) {
            emit(Step("Details", false, "Nothing to open: home and search returned no items", 0))
            return@flow
        }

        val (lr, lt) = timed { Engine.load(api, target.url) }
        val detail = lr.getOrNull()
        val playables = detail?.let { Engine.playables(it) } ?: emptyList()
        emit(
            Step(
                "Details “${target.name}”",
                detail != null && playables.isNotEmpty(),
                lr.exceptionOrNull()?.toString()
                    ?: if (detail == null) "returned nothing" else "${playables.size} playable item(s)",
                lt,
            )
        )
        /**
         * With no playable item, the flow stops after the details step and emits no sources step.
         */
        val pick = playables.firstOrNull() ?: return@flow

        var links = 0
        var subs = 0
        var err: Throwable? = null
        var timedOut = false
        val t0 = System.currentTimeMillis()
        Engine.links(api, pick.data).collect { e ->
            when (e) {
                is LinkEvent.Link -> links++
                is LinkEvent.Subtitle -> subs++
                is LinkEvent.Done -> {
                    // Only Done carries the error and timeout flags, and the step passes whenever
                    // at least one link arrived, even if an error was reported.
                    err = e.error; timedOut = e.timedOut
                }
            }
        }
        emit(
            Step(
                "Sources for “${pick.label}”",
                links > 0,
                "$links source(s), $subs subtitle(s)" +
                    (if (timedOut) " · stopped at the time limit" else "") +
                    (err?.let { " · error: $it" } ?: ""),
                System.currentTimeMillis() - t0,
            )
        )
    }
}

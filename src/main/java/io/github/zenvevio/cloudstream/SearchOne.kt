package io.github.zenvevio.cloudstream

import com.elvarex.cloudstream3.MainAPI
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.withTimeout

/** Searches one provider, sending its results — or its own error — down the channel. */
internal suspend fun ProducerScope<SearchBatch>.searchOne(api: MainAPI, query: String) {
    val batch = try {
        val raw = withTimeout(api.searchTimeoutMs ?: 45_000L) {
            searchFirstPage(api, query)
        }
        SearchBatch(api, ContentFilter.filter(raw), null)
    } catch (t: Throwable) {
        Engine.log(api, "search", t)
        SearchBatch(api, emptyList(), t)
    }
    send(batch)
}

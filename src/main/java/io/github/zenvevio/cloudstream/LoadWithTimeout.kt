package io.github.zenvevio.cloudstream

import com.elvarex.cloudstream3.LoadResponse
import com.elvarex.cloudstream3.MainAPI
import kotlinx.coroutines.withTimeout

/**
 * Fetches one title's detail, bounded by [MainAPI.loadTimeoutMs] (45 seconds if unset) — throws rather than hang
 * if the provider stalls.
 */
private suspend fun loadWithTimeout(api: MainAPI, url: String): LoadResponse? =
    withTimeout(api.loadTimeoutMs ?: 45_000L) { loadBody(api, url) }

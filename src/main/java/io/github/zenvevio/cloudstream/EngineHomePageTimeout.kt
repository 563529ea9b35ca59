/*
 * Wraps a single home page request in a timeout and turns every failure into null. A short
 * per-source message is left in Engine.homeErrors for display.
 */
package io.github.zenvevio.cloudstream

import com.elvarex.cloudstream3.HomePageResponse
import com.elvarex.cloudstream3.MainAPI
import com.elvarex.cloudstream3.MainPageData
import java.util.concurrent.CancellationException
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Runs one home page request with the API's timeout (45 s by default).
 * Timeouts and failures are recorded in [Engine.homeErrors] and yield null.
 */
suspend fun homePage(
    api: MainAPI,
    section: MainPageData,
    page: Int,
): HomePageResponse? {
    return try {
        val timeoutMs = api.getMainPageTimeoutMs ?: 45_000L
        withTimeoutOrNull(timeoutMs) {
            api.homePageRequest(page, section)
        } ?: run {
            // The map is keyed by API name, so a later failing section of the same source
            // overwrites the earlier message.
            Engine.homeErrors[api.name] = "\"${section.name}\" didn't answer in time"
            null
        }
    } catch (t: Throwable) {
        Engine.log(api, "home '${section.name}'", t)
        // Cancellation is still logged but is never stored as an error.
        if (t !is CancellationException) {
            Engine.homeErrors[api.name] = "\"${section.name}\": ${t.message ?: t.javaClass.simpleName}"
                .take(200)
        }
        null
    }
}

package io.github.zenvevio.cloudstream

import com.elvarex.cloudstream3.HomePageResponse
import com.elvarex.cloudstream3.MainAPI
import com.elvarex.cloudstream3.MainPageData
import com.elvarex.cloudstream3.MainPageRequest
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withTimeoutOrNull

// Loads one page of a provider's catalog; null on timeout or failure.
internal suspend fun homePageWithTimeout(api: MainAPI, section: MainPageData, page: Int): HomePageResponse? =
    try {
        // The provider's own getMainPageTimeoutMs, or 45 seconds if it has none.
        val budgetMs = api.getMainPageTimeoutMs ?: 45_000L
        // A timeout yields null here rather than throwing, and the provider may also return null
        // itself.
        withTimeoutOrNull(budgetMs) {
            api.getMainPage(page, MainPageRequest(section.name, section.data, section.horizontalImages))
        }
    } catch (cause: Throwable) {
        // Unless this coroutine is cancelled, any throw is logged and counts as no page.
        currentCoroutineContext().ensureActive()
        Engine.log(api, "home '${section.name}'", cause)
        null
    }

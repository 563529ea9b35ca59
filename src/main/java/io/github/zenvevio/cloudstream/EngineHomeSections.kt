/*
 * Fans home page loading out across all sources, giving each enabled section its own coroutine on
 * Engine.dispatcher. Filtered rows are sent to the channel as each fetch finishes, so they arrive
 * in completion order, not source order.
 */
package io.github.zenvevio.cloudstream

import com.elvarex.cloudstream3.MainAPI
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.launch

/**
 * Launches one parallel fetch per enabled catalog section and sends every
 * non-empty row as it resolves. Each row is tagged with the id
 * source * 1_000_000 + section * 100 + row.
 */
suspend fun ProducerScope<Engine.HomeSection>.homeSections(apis: List<MainAPI>) {
    apis.forEachIndexed { srcIdx, api ->
        Catalogs.enabled(api).forEachIndexed { pos, desc ->
            // Skip adult-section network work entirely while disallowed.
            if (ContentFilter.nsfwAllowed || !AdultTitles.adultSection(desc.section.name)) {
                launch(Engine.dispatcher) {
                    // A null page means homePage already recorded a timeout or failure, so this
                    // section's coroutine simply ends.
                    val page = homePage(api, desc.section, 1) ?: return@launch
                    page.items
                        ?.map { it.copy(list = ContentFilter.filter(it.list)) }
                        ?.map { it.copy(list = Engine.withoutAdultAnime(it.name, it.list)) }
                        ?.filter {
                            it.list.isNotEmpty() &&
                                (ContentFilter.nsfwAllowed || !AdultTitles.adultSection(it.name))
                        }
                        ?.forEachIndexed { i, list ->
                            send(Engine.HomeSection(srcIdx * 1_000_000 + pos * 100 + i, api, desc.section, list))
                        }
                }
            }
        }
    }
}

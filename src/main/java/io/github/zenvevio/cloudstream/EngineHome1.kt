package io.github.zenvevio.cloudstream

import com.elvarex.cloudstream3.MainAPI
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.launch

// Per provider and catalog: fetch the first page, filter it, and stream the rows in.
internal fun ProducerScope<Engine.HomeSection>.engineHome1(apis: List<MainAPI>) {
    // Each catalog loads in its own coroutine, so sections arrive in completion order rather than
    // list order.
    apis.forEachIndexed { apiIndex, api ->
        Catalogs.enabled(api).forEachIndexed { catalogIndex, catalog ->
            launch(Engine.dispatcher) {
                // First page only.
                val page = Engine.homePage(api, catalog.section, 1) ?: return@launch
                val stream = page.items ?: return@launch
                // Rows left empty by the filter are dropped before indexing, so sectionIndex
                // counts kept rows only.
                val sections = stream
                    .map { section -> section.copy(list = ContentFilter.filter(section.list)) }
                    .filter { section -> section.list.isNotEmpty() }
                // For example, provider 2, catalog 3 and row 4 give the key 2_000_304.
                sections.forEachIndexed { sectionIndex, section ->
                    // The key packs provider, catalog, and row into one number.
                    val key = apiIndex * 1_000_000 + catalogIndex * 100 + sectionIndex
                    send(Engine.HomeSection(key, api, catalog.section, section))
                }
            }
        }
    }
}

package io.github.zenvevio.cloudstream.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.Stable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.elvarex.cloudstream3.LoadResponse
import com.elvarex.cloudstream3.MainAPI
import com.elvarex.cloudstream3.MainPageData
import com.elvarex.cloudstream3.SearchResponse
import io.github.zenvevio.cloudstream.Catalogs
import io.github.zenvevio.cloudstream.Discover
import io.github.zenvevio.cloudstream.DiscoverApi
import io.github.zenvevio.cloudstream.Engine
import io.github.zenvevio.cloudstream.Library
import io.github.zenvevio.cloudstream.PluginManager
import io.github.zenvevio.cloudstream.Profiles
import io.github.zenvevio.cloudstream.Settings
import io.github.zenvevio.cloudstream.Titles
import io.github.zenvevio.cloudstream.WatchEntry
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Home screen state and loaders.
 */
@Stable
class HomeState {
    var providers by mutableStateOf<List<MainAPI>>(emptyList())
    var api by mutableStateOf<MainAPI?>(null)
    var sections by mutableStateOf<List<MainPageData>>(emptyList())
    /**
     * rows is only ever assigned a whole new map, so each assignment is what tells Compose to
     * recompose.
     */
    var rows by mutableStateOf<Map<MainPageData, List<SearchResponse>>>(emptyMap())
    var loading by mutableStateOf(false)

    /** Bumped when catalog membership changes, tells the Home LaunchedEffect to reload. */
    var catalogVersion by mutableIntStateOf(0)

    /** Resume items, read synchronously from Library. */
    var continueWatching by mutableStateOf<List<WatchEntry>>(emptyList())

    /** Genre filter for the active provider. */
    var genres by mutableStateOf<List<Discover.Genre>>(emptyList())
    var selectedGenre by mutableStateOf<Discover.Genre?>(null)

    /**
     * `lastHomeProvider` no longer matches a loaded plugin, so [api] is only a stand-in.
     */
    var standIn by mutableStateOf(false)

    private var genresJob: Job? = null
    private var loadJob: Job? = null

    fun load() {
        genresJob?.cancel()
        loadJob?.cancel()
        // With no provider selected, the screen is emptied and nothing is fetched; loading is left
        // as it was.
        val current = api ?: run { sections = emptyList(); rows = emptyMap(); return }
        loading = true
        sections = emptyList()
        rows = emptyMap()
        genres = emptyList()
        // Clearing selectedGenre here means every provider switch or catalog bump starts
        // unfiltered.
        selectedGenre = null
        // Publish genres independently of the row batches.
        genresJob = CoroutineScope(Dispatchers.Main).launch {
            genres = Discover.genresFor(current)
        }
        loadJob = CoroutineScope(Dispatchers.Main).launch {
            // sections is set before any row is filled, and loading is cleared only after
            // Engine.forEachHomeRow returns, so rows can appear while loading is still true.
            val fetched = Engine.homePages(current)
            sections = fetched
            Engine.forEachHomeRow(current, fetched) { rows = it }
            loading = false
        }
    }
}

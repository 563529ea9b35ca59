/*
 * Holds the home screen's observable state in one app-wide HomeState and fills it from the
 * selected provider. rememberHomeState rebuilds the provider list whenever plugins reload and
 * picks a source. It then runs load() keyed on that source's name and on catalogVersion, which the
 * catalog and profile listeners bump. load() clears sections, rows and genres, then refills them
 * from two Main-thread coroutines. The remaining helpers load title details, route a tapped item
 * to the details or search screen, format remaining watch time and keep pinned providers ordered
 * first.
 */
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

    fun load() {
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
        CoroutineScope(Dispatchers.Main).launch {
            genres = Discover.genresFor(current)
        }
        CoroutineScope(Dispatchers.Main).launch {
            // sections is set before any row is filled, and loading is cleared only after
            // Engine.forEachHomeRow returns, so rows can appear while loading is still true.
            val fetched = Engine.homePages(current)
            sections = fetched
            Engine.forEachHomeRow(current, fetched) { rows = it }
            loading = false
        }
    }
}

/** One HomeState for the whole app, built lazily so the catalog/profile listeners
 *  register a single time and never pile up from recompositions. Keeps the in-memory
 *  home rows alive across navigation. */
private val sharedHome: HomeState by lazy {
    // The listeners bump catalogVersion instead of calling load() directly, so the reload happens
    // through the LaunchedEffect keyed on it in rememberHomeState.
    HomeState().also { hs ->
        // Reload when the catalog list changes.
        Catalogs.onChange { hs.catalogVersion++ }
        // Profile switch: refresh Continue Watching and reload.
        Profiles.onChange {
            // continueWatching is refreshed before the bump so the new profile's resume row is in
            // place when the reload starts.
            hs.continueWatching = Library.continueWatching()
            hs.catalogVersion++
        }
    }
}

@Composable
fun rememberHomeState(): HomeState {
    val hs = remember { sharedHome }
    // Re-derive providers on startup and whenever plugins (re)load.
    val pluginVersion by PluginManager.version.collectAsState()
    LaunchedEffect(pluginVersion) {
        hs.providers = pinnedFirst(Engine.providers().filter { it.hasMainPage })
        // Promote a stand-in once the last-used source actually loads.
        val last = Settings.lastHomeProvider
        val providers = hs.providers
        val restored = last?.let { n -> providers.firstOrNull { it.name == n } }
        // For example, with lastHomeProvider "A", api currently "B" and standIn true, once a
        // plugin reload brings "A" into providers, api becomes "A" and standIn turns false.
        if (hs.standIn && restored != null && hs.api?.name != last) {
            hs.api = restored
            hs.standIn = false
        }
        val keepName = hs.api?.name ?: last
        // When api is null or its provider vanished in a reload, the choice falls back from the
        // current name, to lastHomeProvider, to the first provider. For example, with last "A",
        // api null and providers [B, C], api becomes B and standIn becomes true.
        if (hs.api == null || providers.none { it.name == hs.api?.name }) {
            // Keep the current or last-used source if it's available, otherwise take the first provider.
            hs.api = providers.firstOrNull { it.name == keepName } ?: providers.firstOrNull()
            hs.standIn = last != null && hs.api?.name != last
        }
    }
    // Keyed on the name rather than the object, so a reload that yields a new instance of the same
    // provider does not refetch, while a catalogVersion increment forces a refetch of the same
    // source.
    LaunchedEffect(hs.api?.name, hs.catalogVersion) { hs.load() }

    // Resume row from the in-memory watch store, refreshed whenever the library changes.
    DisposableEffect(Unit) {
        // The first read fills the row before any Library change arrives, and off unregisters the
        // listener when this composable leaves.
        hs.continueWatching = Library.continueWatching()
        val off = Library.onChange { hs.continueWatching = Library.continueWatching() }
        onDispose(off)
    }

    return hs
}

/**
 * Details for a title: the cached response when there is one, otherwise loaded from the
 * provider. Stays null while loading or when loading fails.
 */
@Composable
fun rememberDetails(apiName: String?, url: String?): LoadResponse? {
    // Keyed on both arguments, so a new title starts from its own cached value or null, never the
    // previous title's response.
    var response by remember(apiName, url) {
        val api = apiName?.let { Engine.provider(it) }
        mutableStateOf(if (api != null && url != null) Titles.cached(api, url) else null)
    }
    LaunchedEffect(apiName, url) {
        // A cached response skips the provider load entirely.
        if (response != null || apiName == null || url == null) return@LaunchedEffect
        val api = Engine.provider(apiName) ?: return@LaunchedEffect
        response = runCatching { Titles.load(api, url) }.getOrNull()
    }
    return response
}

/**
 * Open a title from a search result. Discover titles that no plugin can open fall back to a
 * search by name; anything else opens its details screen.
 */
fun openTitle(item: SearchResponse) {
    val current = item
    if (current is Discover.Title && !DiscoverApi.canOpen(current.url)) {
        // When searchName is null, the display name becomes the query.
        Nav.search(current.searchName ?: current.name, Nav.stack.isNotEmpty())
    } else {
        Nav.open(Screen.Details(item.apiName, item.url, item.name, item.posterUrl))
    }
}

/**
 * Open a Continue Watching entry.
 */
fun openTitle(e: WatchEntry) = Nav.open(Screen.Details(e.apiName, e.url, e.name, e.posterUrl))

/**
 * The "X min left" line shown under a Continue Watching entry's title, in whole minutes
 * remaining and at least 1.
 */
fun WatchEntry.leftText(): String {
    // For example, duration 3600 and position 3570 give 30 / 60, which is 0 as an Int and is
    // raised to 1. A position past the duration also yields 1.
    val remaining = ((duration - position) / 60).toInt().coerceAtLeast(1)
    // Entries without an episode label show only the remaining minutes.
    val episode = episodeLabel?.substringBefore(" · ")?.takeIf { it.isNotBlank() && it != name }
    return listOfNotNull(episode, "$remaining min left").joinToString(" · ")
}

/** Put pinned providers first, keeping the rest in load order. */
fun pinnedFirst(list: List<MainAPI>): List<MainAPI> {
    val pinned = Settings.pinnedProviders
    // Pinned entries sort by their position in pinnedProviders; pinned [C, A] with list [A, B, C]
    // gives [C, A, B].
    val favs = list.filter { it.name in pinned }.sortedBy { pinned.indexOf(it.name) }
    return favs + list.filterNot { it.name in pinned }
}

fun HomeState.togglePin(api: MainAPI) {
    val set = Settings.pinnedProviders
    // The name is added when absent and removed when present. The current list is then re-sorted,
    // so with providers [C, A, B] and pinned [C, A], unpinning C gives [A, C, B].
    Settings.pinnedProviders = if (api.name in set) set - api.name else set + api.name
    providers = pinnedFirst(providers)
}

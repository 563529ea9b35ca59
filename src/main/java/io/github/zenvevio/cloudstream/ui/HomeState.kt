/*
 * Holds the observable state of the home page and loads the chosen provider's catalog into it.
 * load builds a key from the provider name, catalogVersion and the NSFW flag, skips repeat
 * requests, then cancels the previous job, clears the page and streams sections in by order. It
 * picks featured cards early, decides the offline flag once streaming ends, and tries one repair
 * per provider when the catalog comes back empty. A repair swaps in the new provider and bumps
 * catalogVersion so the next load runs again.
 */
package io.github.zenvevio.cloudstream.ui

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.Stable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.elvarex.cloudstream3.LoadResponse
import com.elvarex.cloudstream3.MainAPI
import com.elvarex.cloudstream3.MainPageData
import com.elvarex.cloudstream3.SearchResponse
import io.github.zenvevio.cloudstream.App
import io.github.zenvevio.cloudstream.Catalogs
import io.github.zenvevio.cloudstream.ContentFilter
import io.github.zenvevio.cloudstream.Discover
import io.github.zenvevio.cloudstream.DiscoverApi
import io.github.zenvevio.cloudstream.Engine
import io.github.zenvevio.cloudstream.Hidden
import io.github.zenvevio.cloudstream.Library
import io.github.zenvevio.cloudstream.Metadata
import io.github.zenvevio.cloudstream.PluginManager
import io.github.zenvevio.cloudstream.Profiles
import io.github.zenvevio.cloudstream.Settings
import io.github.zenvevio.cloudstream.Titles
import io.github.zenvevio.cloudstream.WatchEntry
import io.github.zenvevio.cloudstream.homeSections
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Page state for HomeScreen. */
class HomeState {
    var providers: List<MainAPI> by mutableStateOf(emptyList())
    var api: MainAPI? by mutableStateOf(null)

    /**
     * A plain field, not Compose state, so changing it alone causes no recomposition; choose
     * always resets it to false.
     */
    var standIn = false
    val sections = mutableStateListOf<Engine.HomeSection>()
    var loading by mutableStateOf(false)

    /** Set when the catalog came back empty while the device is offline. */
    var offline by mutableStateOf(false)
    var continueWatching by mutableStateOf(emptyList<WatchEntry>())

    /** Bumped after a self-heal, so the [load] key below changes. */
    var catalogVersion by mutableStateOf(0)
    var editing by mutableStateOf(false)

    val phoneList = LazyListState()
    val wideList = LazyListState()

    private var job: Job? = null
    internal var loadedFor: Any? = null
    /**
     * Key of the last load started; null means the next load passes both skip checks.
     */
    private var loadingFor: Any? = null

    /** Featured picks: a shuffled sample of the loaded catalog, kept until the next [load]. */
    private var picked by mutableStateOf(emptyList<SearchResponse>())
    val featured: List<SearchResponse>
        get() = picked.ifEmpty {
            // Until the picks exist, fall back to the first loaded section.
            sections.firstOrNull()?.list?.list.orEmpty()
                .filterNot { Hidden.isHidden(it.url) }.take(6)
        }

    /** Providers already repaired this session, so a still-broken plugin is not re-fetched on
     *  every load. */
    private val repaired = mutableSetOf<String>()
    fun load() {
        val p = api ?: run { sections.clear(); return }
        // NSFW Mode and the count of hidden titles are part of this key, so changing them reloads the page.
        val id = listOf(p.name, catalogVersion, ContentFilter.nsfwAllowed, Hidden.items.size)
        // Skip if the same catalog is still loading or already on screen.
        if (loadingFor == id && job?.isActive == true) return
        // A finished empty load reset this key to null, so it never matches here and is retried.
        if (loadingFor == id && sections.isNotEmpty()) return
        loadingFor = id
        // Cancel before clearing, or the old source paints over the page we are switching to.
        job?.cancel()
        sections.clear()
        picked = emptyList()
        Nav.homeProvider = p.name
        // Remember the plugin the Home source came from.
        p.sourcePlugin?.let { if (it != Settings.homePluginFile) Settings.homePluginFile = it }
        loading = true
        offline = false
        // Runs on Main so sections and flags change on the UI thread; only the repair call moves
        // to IO.
        job = App.scope.launch(Dispatchers.Main) {
            // Flow, not suspend: the page fills as each plugin answers.
            channelFlow { homeSections(listOf(p)) }.collect { section ->
                val at = sections.indexOfFirst { it.order > section.order }
                sections.add(if (at == -1) sections.size else at, section)
                if (picked.isEmpty() && sections.size >= 3) pickFeatured() // surface the hero before the slowest plugin
            }
            loading = false
            if (picked.isEmpty()) pickFeatured() // hero uses ALL loaded sections, not just the first batch
            // Decided only after the loop, once the catalog has finished arriving.
            offline = sections.isEmpty() && !App.online()
            // An empty page clears the key so the next load retries.
            if (sections.isEmpty()) loadingFor = null
            // repaired.add returns false for a name already present, so repair runs at most once
            // per provider name for this HomeState.
            if (sections.isEmpty() && !offline && repaired.add(p.name)) {
                // Try once to repair a provider whose catalog came back empty.
                val fixed = withContext(Dispatchers.IO) { runCatching { PluginManager.repair(p) }.getOrDefault(false) }
                if (fixed) {
                    App.toast("${p.name.trim()} had stopped working: updated it from its repository")
                    Engine.provider(p.name)?.let { api = it }   // pick up the reloaded provider instance
                    loadingFor = null                           // allow the next load
                    // The new key lets the next load pass its skip checks.
                    catalogVersion++                            // changes the load key
                }
            }
        }
    }

    private fun pickFeatured() {
        // distinctBy keeps the first card seen for each url, in section order.
        val pool = sections.flatMap { it.list.list }
            .distinctBy { it.url }
            .filterNot { Hidden.isHidden(it.url) }
            .filter { !it.posterUrl.isNullOrBlank() }   // a card with no poster is no card
        // Gives at most ten cards, or none if no card has a poster; in that case featured falls
        // back to the first section.
        picked = pool.shuffled().take(10)
    }

    /**
     * Only updates state; the new catalog appears when load is next called.
     */
    fun choose(api: MainAPI) {
        // A provider the user takes is no longer a stand-in.
        standIn = false
        Settings.lastHomeProvider = api.name   // remembered for the next start
        this.api = api
    }
}

/*
 * Holds the home screen's observable state in one app-wide HomeState and fills it from the
 * selected provider. rememberHomeState rebuilds the provider list whenever plugins reload and
 * picks a source. It then runs load() keyed on that source's name and on catalogVersion, which the
 * catalog and profile listeners bump. load() clears sections, rows and genres, then refills them
 * from two Main-thread coroutines. The remaining helpers load title details, route a tapped item
 * to the details or search screen, format remaining watch time and keep pinned providers ordered
 * first.
 */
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
    LaunchedEffect(hs.api?.name, hs.catalogVersion, Hidden.items.size) { hs.load() }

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
 * TMDB details (backdrop, logo, overview) for loaded [details]; null while they load, when
 * loading fails, or without details.
 */
@Composable
fun rememberMetadata(details: LoadResponse?): Metadata.Info? =
    produceState<Metadata.Info?>(null, details) {
        value = details?.let { runCatching { Metadata.details(it) }.getOrNull() }
    }.value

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

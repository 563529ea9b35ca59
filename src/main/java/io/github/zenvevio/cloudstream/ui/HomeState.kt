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
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.elvarex.cloudstream3.MainAPI
import com.elvarex.cloudstream3.SearchResponse
import io.github.zenvevio.cloudstream.App
import io.github.zenvevio.cloudstream.ContentFilter
import io.github.zenvevio.cloudstream.Engine
import io.github.zenvevio.cloudstream.Hidden
import io.github.zenvevio.cloudstream.PluginManager
import io.github.zenvevio.cloudstream.Settings
import io.github.zenvevio.cloudstream.WatchEntry
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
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
        // NSFW Mode is part of this key so turning it on reloads the page.
        val id = listOf(p.name, catalogVersion, ContentFilter.nsfwAllowed)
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
            Engine.home(listOf(p)).collect { section ->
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

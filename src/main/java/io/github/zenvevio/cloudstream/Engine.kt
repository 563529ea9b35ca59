/*
 * Runs one adult check for a search result under a time limit and records it in Engine's shared
 * maps: any answer goes into adultAnswers, and the key always leaves adultRunning.
 */
package io.github.zenvevio.cloudstream

import android.util.Log
import com.elvarex.cloudstream3.APIHolder
import com.elvarex.cloudstream3.AnimeLoadResponse
import com.elvarex.cloudstream3.Episode
import com.elvarex.cloudstream3.HomePageList
import com.elvarex.cloudstream3.HomePageResponse
import com.elvarex.cloudstream3.LiveStreamLoadResponse
import com.elvarex.cloudstream3.LoadResponse
import com.elvarex.cloudstream3.MainAPI
import com.elvarex.cloudstream3.MainPageData
import com.elvarex.cloudstream3.MainPageRequest
import com.elvarex.cloudstream3.MovieLoadResponse
import com.elvarex.cloudstream3.SearchResponse
import com.elvarex.cloudstream3.SubtitleFile
import com.elvarex.cloudstream3.TorrentLoadResponse
import com.elvarex.cloudstream3.TvSeriesLoadResponse
import com.elvarex.cloudstream3.TvType
import com.elvarex.cloudstream3.utils.ExtractorLink
import io.github.zenvevio.cloudstream.ui.SourceFilters
import java.util.Locale
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExecutorCoroutineDispatcher
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull

/** Runs one adult check for [key] and stores its answer, if any, in [Engine.adultAnswers]. */
suspend fun checkAdult(key: String, item: SearchResponse, anime: Boolean) {
    try {
        // withTimeoutOrNull counts in milliseconds, so the check gets twenty seconds before
        // yielding null.
        val answer = withTimeoutOrNull(20_000) { adult(item, anime, noCache = false) }
        if (answer != null) Engine.adultAnswers[key] = answer
        // a timeout stores nothing.
    } catch (_: Throwable) {
        // a failed check stores nothing.
    } finally {
        // the check is over either way.
        Engine.adultRunning.remove(key)
    }
}

/*
 * Loads catalogs, search results, details and playback links from every installed provider at
 * once, on a shared pool of 64 daemon threads. Home and search results stream through channelFlow,
 * with one coroutine per section or provider, so a slow or failing source never holds back the
 * others. Link loading lives in cached sessions keyed by provider name and data. Prefetching,
 * streaming and collecting all links therefore share one running loadLinks call, and late
 * collectors replay what it already recorded. Adult-anime filtering runs title checks concurrently
 * and keeps their answers and in-flight checks in shared maps.
 */
/** Loads catalogs / search / details across every installed provider at once. */
object Engine {
    /** How long a finished link session stays cached. */
    private const val CACHE_MS = 1200000L
    /**
     * homePage and load wrap their calls in withTimeout with this value, so a provider slower than
     * 45 seconds throws a timeout instead of returning.
     */
    private const val DEFAULT_TIMEOUT = 45000L

    /** Thread priority given to the extension worker threads. */
    const val EXTENSION_PRIORITY = 3
    /**
     * Gives each new pool thread a distinct name suffix, starting at extension-1.
     */
    private val threads = AtomicInteger()
    /**
     * When all 64 threads are busy, further work queues. Daemon threads do not keep the process
     * alive.
     */
    val dispatcher: ExecutorCoroutineDispatcher = Executors.newFixedThreadPool(64) { work ->
        Thread({
            // setThreadPriority affects the calling thread, so it runs inside the new thread
            // before its work. Failures are ignored so the work still runs.
            try {
                android.os.Process.setThreadPriority(EXTENSION_PRIORITY)
            } catch (_: Throwable) {}
            work.run()
        }, "extension-${threads.incrementAndGet()}")
            .apply { isDaemon = true }
    }.asCoroutineDispatcher()

    /** Failure messages of home loads, by source name. */
    val homeErrors = ConcurrentHashMap<String, String>()

    /** Row names that suggest an anime catalog. */
    private val animeRow = Regex(
        "japan|anime|animation|donghua|china|chinese|korea|hentai|ova|manga",
        RegexOption.IGNORE_CASE,
    )
    private val animeTypes = setOf(TvType.Anime, TvType.AnimeMovie, TvType.OVA)
    /**
     * Keyed by an "a:" or "t:" prefix plus the title. A true value means the title is filtered
     * out.
     */
    internal val adultAnswers = ConcurrentHashMap<String, Boolean>()
    /**
     * Holds checks still in progress, so concurrent filter calls for the same key share one check.
     * A check removes its own entry when it ends.
     */
    internal val adultRunning = ConcurrentHashMap<String, Deferred<Unit>>()
    internal val refusedSearch: ConcurrentHashMap.KeySetView<String, Boolean> = ConcurrentHashMap.newKeySet()
    /**
     * Compound updates happen under synchronized(sessions). Single reads, as in cached, do not
     * take the lock.
     */
    private val sessions = ConcurrentHashMap<String, Session>()
    /**
     * Uses SupervisorJob so one failing link load does not cancel the other sessions. Sessions
     * also outlive the flows that collect them.
     */
    private val sessionScope = CoroutineScope(SupervisorJob() + dispatcher)

    fun providers(): List<MainAPI> = allProviders().filter { ContentFilter.allows(it) }

    /** Every provider the user has installed, ignoring content filters. */
    fun allProviders(): List<MainAPI> {
        // SiteOverrides.apply runs on every provider each time this is called.
        val all = loadedExtensions() + StremioAddons.apis() + ListSources.apis()
        all.forEach { api -> SiteOverrides.apply(api) }
        return all.sortedBy { it.name }
    }

    /**
     * Copies the installed extensions under their lock, retrying a few times; if locking keeps
     * failing, reads them one by one and skips whatever can't be read.
     */
    fun loadedExtensions(): List<MainAPI> {
        val all = APIHolder.allProviders
        repeat(3) {
            try {
                // A successful copy returns from loadedExtensions directly out of the inline
                // repeat. A failure yields and tries again.
                return all.withLock { ArrayList(all) }
            } catch (_: Throwable) {
                Thread.yield()
            }
        }
        // Reads by index until the index reaches the current size. Entries that throw or are null
        // are skipped, and distinct drops duplicates left when the list shifts between reads.
        val fallback = ArrayList<MainAPI>(all.size + 8)
        var index = 0
        while (true) {
            val value = runCatching { all.getOrNull(index) }.getOrNull()
            if (value == null) {
                val size = runCatching { all.size }.getOrDefault(0)
                // Size is re-read only on a null, so a list that shrinks still ends the loop. A
                // failed size read counts as 0.
                if (index >= size) return fallback.distinct()
            } else {
                fallback.add(value)
            }
            index++
        }
    }

    /**
     * Matches case-insensitively among content-filtered providers and returns the first in name
     * order.
     */
    fun provider(name: String): MainAPI? = providers().firstOrNull { it.name.equals(name, true) }

    internal fun log(api: MainAPI, what: String, error: Throwable) {
        // Cancellation is the normal outcome when a collector stops, so it is not logged.
        if (error is CancellationException) return
        Log.w(api.name, "$what failed: $error")
    }

    /**
     * order is the provider's position in apis, so collectors can sort rows by it. Rows arrive in
     * completion order, and only page 1 of each section is loaded.
     */
    fun home(apis: List<MainAPI>): Flow<HomeSection> = channelFlow {
        apis.forEachIndexed { order, api ->
            api.mainPage.forEach { section ->
                launch {
                    try {
                        val response = homePage(api, section, 1) ?: return@launch
                        // Any successful section clears the provider's error, even if another of
                        // its sections failed, so the latest outcome wins.
                        homeErrors.remove(api.name)
                        response.items.forEach { list -> send(HomeSection(order, api, section, list)) }
                    } catch (error: Throwable) {
                        if (error !is CancellationException) {
                            homeErrors[api.name] = error.message ?: error.toString()
                        }
                        log(api, "home", error)
                    }
                }
            }
        }
    }

    suspend fun homePage(api: MainAPI, section: MainPageData, page: Int): HomePageResponse? =
        withContext(dispatcher) {
            withTimeout(DEFAULT_TIMEOUT) {
                api.getMainPage(page, MainPageRequest(section.name, section.data, section.horizontalImages))
            }
        }

    /**
     * Drops titles found to be adult, waiting at most [waitMs] for the checks still running.
     * Titles in anime-like rows or of anime types are checked as anime.
     */
    suspend fun withoutAdultAnime(
        rowName: String,
        items: List<SearchResponse>,
        waitMs: Long = 2500L,
    ): List<SearchResponse> {
        // Nothing is filtered when adult content is allowed.
        if (ContentFilter.nsfwAllowed || items.isEmpty()) return items
        val animeName = animeRow.containsMatchIn(rowName)
        // Caps memory by dropping all cached answers at once, so every title gets checked again.
        if (adultAnswers.size > 20000) adultAnswers.clear()
        val keys = items.map { response ->
            val anime = animeName || response.type in animeTypes || AdultTitles.romaji(response.name)
            val key = (if (anime) "a:" else "t:") + response.name
            if (!adultAnswers.containsKey(key)) {
                // Runs on App.scope, so a check continues after waitMs expires and its answer
                // serves later calls.
                adultRunning.getOrPut(key) {
                    App.scope.async(Dispatchers.IO) {
                        try {
                            // On failure no answer is stored. The item is kept and checked again
                            // on the next call.
                            adultAnswers[key] = adultCheck(response, anime)
                        } finally {
                            adultRunning.remove(key)
                        }
                    }
                }
            }
            key
        }
        // Timing out is silent, and titles whose checks are unfinished are kept.
        withTimeoutOrNull(waitMs) {
            keys.forEach { key ->
                try {
                    adultRunning[key]?.await()
                } catch (error: Throwable) {
                    if (error is CancellationException) throw error
                }
            }
        }
        // Only titles answered true are dropped. Unknown answers keep the title.
        return items.filterIndexed { index, _ -> adultAnswers[keys[index]] != true }
    }

    fun search(
        query: String,
        apis: List<MainAPI> = providers().filter {
            it !is WeTrakrApi && it !is MdbListApi && it !is DiscoverApi && it !is LocalApi
        },
    ): Flow<SearchBatch> = channelFlow {
        // Runs one coroutine per provider on the pool, with no timeout. Batches arrive in
        // completion order.
        apis.forEach { api ->
            launch(dispatcher) {
                try {
                    // A null result still sends an empty batch, so collectors see that the
                    // provider finished.
                    val results = api.search(query).orEmpty()
                    send(SearchBatch(api, results))
                } catch (error: Throwable) {
                    log(api, "search", error)
                }
            }
        }
    }

    suspend fun load(api: MainAPI, url: String): LoadResponse? =
        withContext(dispatcher) {
            withTimeout(DEFAULT_TIMEOUT) { api.load(url) }
        }

    /**
     * Torrents prefer the magnet over the torrent and yield nothing if both are null. Anime
     * episodes are flattened across dubs, each tagged with its dub name.
     */
    fun playables(response: LoadResponse): List<Playable> = when (response) {
        is MovieLoadResponse -> listOf(Playable(response.name, response.dataUrl))
        is LiveStreamLoadResponse -> listOf(Playable(response.name, response.dataUrl))
        is TorrentLoadResponse -> listOfNotNull(response.magnet ?: response.torrent)
            .map { Playable(response.name, it) }
        is TvSeriesLoadResponse -> response.episodes.map { it.toPlayable(null) }
        is AnimeLoadResponse -> response.episodes.entries.flatMap { (dub, episodes) ->
            episodes.map { it.toPlayable(dub.name) }
        }
        else -> emptyList()
    }

    private fun Episode.toPlayable(dub: String?): Playable {
        // Season 2, episode 5 named "Pilot" gives "S2E5 · Pilot". With no numbers and no name the
        // title becomes "Episode".
        val code = listOfNotNull(season?.let { "S$it" }, episode?.let { "E$it" }).joinToString("")
        val title = listOf(code, name ?: "")
            .filter { it.isNotBlank() }
            .joinToString(" \u00b7 ")
            .ifBlank { "Episode" }
        return Playable(title, data, season, episode, name, posterUrl, description, dub)
    }

    /**
     * The NUL separator keeps a provider name and its data from running together ambiguously.
     */
    private fun key(api: MainAPI, data: String): String = "${api.name}\u0000$data"

    /** Removes every finished link session; returns whether any was removed. */
    fun trimSessions(): Boolean = synchronized(sessions) {
        // Unlike the cleanup in session, this ignores age and drops every finished session.
        sessions.entries.removeIf { (_, session) -> session.done }
    }

    /**
     * Returns the running or cached link session for [data], starting a new one when there is
     * none or the last one ended without completing.
     */
    internal fun session(api: MainAPI, data: String): Session {
        synchronized(sessions) {
            val now = System.currentTimeMillis()
            // Expired finished sessions are purged lazily on each lookup. Running sessions are
            // never purged here.
            sessions.entries.removeIf { (_, session) -> session.done && now - session.started > CACHE_MS }
            val existing = sessions[key(api, data)]
            // A finished but incomplete session is restarted. A running one is reused regardless
            // of how it will end.
            if (existing == null || existing.done && !existing.complete) {
                val created = Session(now)
                sessions[key(api, data)] = created

                // Each event is appended before the counter is bumped, so a collector woken by the
                // bump already sees it.
                fun add(event: LinkEvent) {
                    created.events.add(event)
                    created.updates.update { it + 1 }
                }

                created.job = sessionScope.launch {
                    var failed: Throwable? = null
                    var timedOut = false
                    try {
                        // complete holds loadLinks' boolean result. An exception leaves it false,
                        // so the next lookup starts over.
                        created.complete = withTimeoutOrNull(api.loadLinksTimeoutMs ?: (Settings.sourcesTimeoutSeconds * 1000L)) {
                            api.loadLinks(
                                data,
                                false,
                                { subtitle -> add(LinkEvent.Subtitle(subtitle)) },
                                { link -> add(LinkEvent.Link(link)) },
                            )
                        } ?: false.also { timedOut = true }
                    } catch (error: Throwable) {
                        log(api, "links", error)
                        failed = error
                    } finally {
                        add(LinkEvent.Done(failed, timedOut))
                        // The final bump after done wakes waiting collectors so they can end.
                        created.done = true
                        created.updates.update { it + 1 }
                    }
                }
                return created
            }
            return existing
        }
    }

    fun prefetch(api: MainAPI, data: String) {
        // Only starts or reuses the session. Nothing is collected here.
        if (Settings.prepareSources) session(api, data)
    }

    /**
     * False while the session is still running, and false when it ended without loadLinks
     * returning true.
     */
    fun cached(api: MainAPI, data: String): Boolean = sessions[key(api, data)]?.complete == true

    fun forget(api: MainAPI, data: String) {
        synchronized(sessions) {
            // Removal does not cancel a running load. Collectors already holding the session keep
            // receiving its events.
            sessions.remove(key(api, data))
        }
    }

    fun links(api: MainAPI, data: String): Flow<LinkEvent> = channelFlow {
        val session = session(api, data)
        var sent = 0
        // first collects the counter's StateFlow, starting with its current value. Each wake sends
        // every event not yet sent, since the counter can skip values, and collection stops once
        // done is true.
        session.updates.first {
            val finished = session.done
            while (sent < session.events.size) send(session.events[sent++])
            finished
        }
    }

    suspend fun allLinks(api: MainAPI, data: String): Links {
        val found = ArrayList<ExtractorLink>()
        val subtitles = ArrayList<SubtitleFile>()
        links(api, data).collect { event ->
            when (event) {
                is LinkEvent.Link -> found.add(event.link)
                is LinkEvent.Subtitle -> subtitles.add(event.subtitle)
                else -> Unit
            }
        }
        // Duplicate URLs keep their first occurrence, both for links and for subtitles.
        return Links(rank(found.distinctBy { it.url }), subtitles.distinctBy { it.url })
    }

    fun languageName(code: String): String {
        // Codes of two or three letters are read as ISO language codes, so "en" becomes "English".
        // Longer strings are only capitalised: "hindi" becomes "Hindi".
        if (code.length in 2..3) {
            return Locale(code).getDisplayLanguage(Locale.ENGLISH).ifBlank { code }
        }
        return code.replaceFirstChar { it.uppercase() }
    }

    /** Orders links by the preferred audio languages and quality from the settings. */
    fun rank(links: List<ExtractorLink>): List<ExtractorLink> {
        // A preference of 0 or less means no quality cap.
        val preferred = Settings.preferredQuality.takeIf { it > 0 } ?: Int.MAX_VALUE
        val languages = Settings.audioLanguage.split(',')
            .map { it.trim() }
            .filter { it.isNotBlank() }
            .map { languageName(it) }

        fun speaks(link: ExtractorLink): Boolean =
            languages.isEmpty() || SourceFilters.tags(link.name + " " + link.source, 0).any { it in languages }

        // Unknown qualities sort last, and links in preferred languages come first. Then qualities
        // up to the preference come before higher ones, best first. With a preference of 720,
        // qualities 1080, 720, 480 and 0 sort as 720, 480, 1080, 0. Ties keep their input order.
        return links.sortedWith(
            compareBy<ExtractorLink> { it.quality <= 0 }
                .thenBy { !speaks(it) }
                .thenBy { it.quality > preferred }
                .thenByDescending { minOf(it.quality, preferred) },
        )
    }

    /**
     * One catalog row from one provider section. order is the provider's index in the list passed
     * to home.
     */
    data class HomeSection(
        val order: Int,
        val api: MainAPI,
        val section: MainPageData,
        val list: HomePageList,
    )

    internal class Session(val started: Long) {
        /**
         * A synchronized list, so loadLinks callbacks from several threads can append safely while
         * collectors read by index.
         */
        val events: MutableList<LinkEvent> = java.util.Collections.synchronizedList(mutableListOf<LinkEvent>())
        /**
         * A counter bumped on every event and at the end, used only to wake collectors.
         */
        val updates = MutableStateFlow(0)

        @Volatile
        var done = false

        @Volatile
        var complete = false

        var job: Job? = null
    }
}

// Stand-in for the provider API (com.elvarex.cloudstream3): providers, search/load/home-page responses and their builders, written from the app's callers.
package com.elvarex.cloudstream3

import com.elvarex.cloudstream3.utils.ExtractorLink
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

/** A source of titles: the app's own providers and the ones plug-ins register. */
abstract class MainAPI {
    abstract var name: String
    abstract var mainUrl: String
    open var lang: String = "en"
    open val hasMainPage: Boolean = false
    open val supportedTypes: Set<TvType> = setOf(TvType.Movie, TvType.TvSeries)

    /** The home page sections; each is asked for through [getMainPage]. */
    open val mainPage: List<MainPageData> = listOf(MainPageData("", ""))

    open val loadTimeoutMs: Long? = null
    open val searchTimeoutMs: Long? = null
    open val getMainPageTimeoutMs: Long? = null
    open val loadLinksTimeoutMs: Long? = null

    /** The plug-in file that registered this provider; null for the app's own. */
    var sourcePlugin: String? = null

    /**
     * This stub gives null when a provider doesn't override getMainPage, unlike the provider API's
     * MainAPI, which throws NotImplementedError.
     */
    open suspend fun getMainPage(page: Int, request: MainPageRequest): HomePageResponse? = null

    suspend fun homePageRequest(page: Int, section: MainPageData): HomePageResponse? =
        getMainPage(page, MainPageRequest(section.name, section.data, section.horizontalImages))

    /**
     * This stub gives null when search isn't overridden, where the provider API throws
     * NotImplementedError.
     */
    open suspend fun search(query: String): List<SearchResponse>? = null

    /** One page of [search]; a provider that doesn't page has everything on page 1. */
    suspend fun search(query: String, page: Int): SearchResponseList? =
        search(query)?.let { SearchResponseList(if (page <= 1) it else emptyList()) }

    /**
     * This stub gives null when load isn't overridden, where the provider API throws
     * NotImplementedError.
     */
    open suspend fun load(url: String): LoadResponse? = null

    /**
     * This stub gives false when loadLinks isn't overridden, where the provider API throws
     * NotImplementedError.
     */
    open suspend fun loadLinks(
        data: String,
        isCasting: Boolean,
        subtitleCallback: (SubtitleFile) -> Unit,
        callback: (ExtractorLink) -> Unit,
    ): Boolean = false

    companion object {
        val settingsForProvider = SettingsForProvider()
    }
}

class SettingsForProvider {
    @Volatile
    var enableAdult: Boolean = false
}

class ErrorLoadingException(message: String? = null) : Exception(message)

/** A list whose changes are made under [withLock] (plug-ins register from loader threads). */
class LockedList<T>(private val list: MutableList<T> = ArrayList()) : MutableList<T> by list {
    private val lock = ReentrantLock()
    fun <R> withLock(block: () -> R): R = lock.withLock(block)
}

object APIHolder {
    val allProviders = LockedList<MainAPI>()

    /** Providers mapped for lookups; [removePluginMapping] drops one. */
    val apis = LockedList<MainAPI>()

    fun removePluginMapping(api: MainAPI) {
        apis.withLock { apis.remove(api) }
    }
}

enum class TvType {
    Movie, AnimeMovie, TvSeries, Cartoon, Anime, OVA, Torrent, Documentary, AsianDrama, Live, NSFW, Others,
}

enum class SearchQuality

/** A rating, kept as a fraction of its maximum. */
class Score private constructor(private val fraction: Double) {
    /** On a scale of [max], one decimal at most: 8.0 of 10 is "8", 7.45 is "7.5". */
    fun toString(max: Int): String {
        val rounded = Math.round(fraction * max * 10) / 10.0
        return if (rounded % 1.0 == 0.0) rounded.toLong().toString() else rounded.toString()
    }

    override fun toString(): String = toString(10)

    companion object {
        const val Stars = 5

        /** Null for a value outside 0..[max]. */
        fun from(value: Double, max: Int): Score? =
            if (max > 0 && value >= 0.0 && value <= max) Score(value / max) else null

        fun from10(value: Double): Score? = from(value, 10)
    }
}

interface SearchResponse {
    val name: String
    val url: String
    val apiName: String
    val type: TvType?
    val posterUrl: String?
    val posterHeaders: Map<String, String>?
    val id: Int?
    val quality: SearchQuality?
    val score: Score?
}

class MovieSearchResponse(
    override val name: String,
    override val url: String,
    override val apiName: String,
    override var type: TvType?,
    override var posterUrl: String? = null,
    var year: Int? = null,
    override var score: Score? = null,
    override var posterHeaders: Map<String, String>? = null,
    override var id: Int? = null,
    override var quality: SearchQuality? = null,
) : SearchResponse

class TvSeriesSearchResponse(
    override val name: String,
    override val url: String,
    override val apiName: String,
    override var type: TvType?,
    override var posterUrl: String? = null,
    var year: Int? = null,
    override var score: Score? = null,
    override var posterHeaders: Map<String, String>? = null,
    override var id: Int? = null,
    override var quality: SearchQuality? = null,
) : SearchResponse

class AnimeSearchResponse(
    override val name: String,
    override val url: String,
    override val apiName: String,
    override var type: TvType?,
    override var posterUrl: String? = null,
    var year: Int? = null,
    override var score: Score? = null,
    override var posterHeaders: Map<String, String>? = null,
    override var id: Int? = null,
    override var quality: SearchQuality? = null,
) : SearchResponse

/** The answer to `search(query, page)`. */
class SearchResponseList(val items: List<SearchResponse>)

data class MainPageData(val name: String, val data: String, val horizontalImages: Boolean = false)

data class MainPageRequest(val name: String, val data: String, val horizontalImages: Boolean)

data class HomePageList(
    val name: String,
    val list: List<SearchResponse>,
    val isHorizontalImages: Boolean = false,
)

data class HomePageResponse(val items: List<HomePageList>, val hasNext: Boolean = false)

/** One row named after [request]; without [hasNext], a non-empty page is taken to have a next one. */
fun newHomePageResponse(request: MainPageRequest, list: List<SearchResponse>, hasNext: Boolean? = null) =
    HomePageResponse(
        listOf(HomePageList(request.name, list, request.horizontalImages)),
        hasNext ?: list.isNotEmpty(),
    )

fun newHomePageResponse(name: String, list: List<SearchResponse>, hasNext: Boolean? = null) =
    HomePageResponse(listOf(HomePageList(name, list)), hasNext ?: list.isNotEmpty())

fun MainAPI.newMovieSearchResponse(
    name: String,
    url: String,
    type: TvType = TvType.Movie,
    initializer: MovieSearchResponse.() -> Unit = {},
): MovieSearchResponse = MovieSearchResponse(name, url, this.name, type).apply(initializer)

class SubtitleFile(var lang: String, var url: String, var headers: Map<String, String>? = null)

fun newSubtitleFile(lang: String, url: String, initializer: SubtitleFile.() -> Unit = {}) =
    SubtitleFile(lang, url).apply(initializer)

/** A separate audio track for a link. */
class AudioFile(var url: String, var headers: Map<String, String>? = null)

fun newAudioFile(url: String, initializer: AudioFile.() -> Unit = {}) = AudioFile(url).apply(initializer)

class Episode(
    var data: String,
    var name: String? = null,
    var season: Int? = null,
    var episode: Int? = null,
    var posterUrl: String? = null,
    var description: String? = null,
    var date: Long? = null,
)

fun MainAPI.newEpisode(data: String, initializer: Episode.() -> Unit = {}) = newEpisode(this, data, initializer)

@JvmName("newEpisodeFor")
fun newEpisode(@Suppress("UNUSED_PARAMETER") api: MainAPI, data: String, initializer: Episode.() -> Unit = {}) =
    Episode(data).apply(initializer)

/** A title's page. [syncData] holds its ids on other sites ("imdb", "mal", "anilist", "tmdb"). */
abstract class LoadResponse(val name: String, val url: String, val apiName: String, val type: TvType) {
    var posterUrl: String? = null
    var backgroundPosterUrl: String? = null
    var logoUrl: String? = null
    var plot: String? = null
    var year: Int? = null
    var tags: List<String>? = null

    /** In minutes. */
    var duration: Int? = null
    var score: Score? = null
    var contentRating: String? = null
    var posterHeaders: Map<String, String>? = null
    var actors: List<String>? = null
    var recommendations: List<SearchResponse>? = null
    var syncData: MutableMap<String, String> = mutableMapOf()

    fun addActorNames(names: List<String>?) {
        actors = names
    }

    fun addImdbId(id: String?) {
        id?.let { syncData["imdb"] = it }
    }

    companion object {
        fun addActorNames(response: LoadResponse, names: List<String>?) = response.addActorNames(names)
        fun addImdbId(response: LoadResponse, id: String?) = response.addImdbId(id)

        fun LoadResponse.getImdbId(): String? = syncData["imdb"]
        fun LoadResponse.getMalId(): String? = syncData["mal"]
        fun LoadResponse.getAniListId(): String? = syncData["anilist"]
        fun LoadResponse.getTMDbId(): String? = syncData["tmdb"]
        @get:JvmName("imdbIdOf")
        val LoadResponse.imdbId: String? get() = getImdbId()
    }
}

/** A page made of episodes; its [description] is the show's plot. */
interface EpisodeResponse {
    val name: String
    val description: String?
}

class MovieLoadResponse(name: String, url: String, apiName: String, type: TvType, var dataUrl: String) :
    LoadResponse(name, url, apiName, type)

class TvSeriesLoadResponse(name: String, url: String, apiName: String, type: TvType, var episodes: List<Episode>) :
    LoadResponse(name, url, apiName, type), EpisodeResponse {
    override val description: String? get() = plot
}

enum class DubStatus { Dubbed, Subbed }

class AnimeLoadResponse(
    name: String,
    url: String,
    apiName: String,
    type: TvType,
    var episodes: MutableMap<DubStatus, List<Episode>> = mutableMapOf(),
) : LoadResponse(name, url, apiName, type), EpisodeResponse {
    override val description: String? get() = plot
}

class LiveStreamLoadResponse(name: String, url: String, apiName: String, var dataUrl: String) :
    LoadResponse(name, url, apiName, TvType.Live)

class TorrentLoadResponse(name: String, url: String, apiName: String, var magnet: String?, var torrent: String?) :
    LoadResponse(name, url, apiName, TvType.Torrent)

fun MainAPI.newMovieLoadResponse(
    name: String,
    url: String,
    type: TvType,
    dataUrl: String,
    initializer: MovieLoadResponse.() -> Unit = {},
) = newMovieLoadResponse(this, name, url, type, dataUrl, initializer)

@JvmName("newMovieLoadResponseFor")
fun newMovieLoadResponse(
    api: MainAPI,
    name: String,
    url: String,
    type: TvType,
    dataUrl: String,
    initializer: MovieLoadResponse.() -> Unit = {},
) = MovieLoadResponse(name, url, api.name, type, dataUrl).apply(initializer)

fun MainAPI.newTvSeriesLoadResponse(
    name: String,
    url: String,
    type: TvType,
    episodes: List<Episode>,
    initializer: TvSeriesLoadResponse.() -> Unit = {},
) = newTvSeriesLoadResponse(this, name, url, type, episodes, initializer)

@JvmName("newTvSeriesLoadResponseFor")
fun newTvSeriesLoadResponse(
    api: MainAPI,
    name: String,
    url: String,
    type: TvType,
    episodes: List<Episode>,
    initializer: TvSeriesLoadResponse.() -> Unit = {},
) = TvSeriesLoadResponse(name, url, api.name, type, episodes).apply(initializer)

fun MainAPI.newLiveStreamLoadResponse(
    name: String,
    url: String,
    dataUrl: String,
    initializer: LiveStreamLoadResponse.() -> Unit = {},
) = LiveStreamLoadResponse(name, url, this.name, dataUrl).apply(initializer)

/** The IMDb id ("tt" and digits) in a URL, or null. */
fun imdbUrlToIdNullable(url: String?): String? = url?.let { Regex("""tt\d+""").find(it)?.value }

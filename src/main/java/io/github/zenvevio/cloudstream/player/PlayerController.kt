/*
 * Drives playback of one title. Construction restores a resume point, starts collecting links and
 * subtitles from Engine.links, and launches two loops: one saves progress every 10 s and one
 * watches for a frozen picture. Every open goes through play, which picks an engine kind with
 * engineFor, swaps the PlaybackEngine through switchTo when the kind differs, may wrap the url
 * with StreamProxy, and opens from lastGoodTime or startAt. Engine listener callbacks feed the
 * Compose state and call failover, which tries another engine on the same link, then a direct
 * retry without the proxy, then the next ranked link, then a one-time refresh. release must come
 * last: it saves, closes any torrent, cancels the scope and frees the engine.
 */
package io.github.zenvevio.cloudstream.player

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.SharedPreferences
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.view.View
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.elvarex.cloudstream3.AnimeSearchResponse
import com.elvarex.cloudstream3.LiveStreamLoadResponse
import com.elvarex.cloudstream3.LoadResponse
import com.elvarex.cloudstream3.MainAPI
import com.elvarex.cloudstream3.MovieSearchResponse
import com.elvarex.cloudstream3.SearchResponse
import com.elvarex.cloudstream3.SubtitleFile
import com.elvarex.cloudstream3.TvSeriesSearchResponse
import com.elvarex.cloudstream3.TvType
import com.elvarex.cloudstream3.app
import com.elvarex.cloudstream3.utils.DrmExtractorLink
import com.elvarex.cloudstream3.utils.ExtractorLink
import com.elvarex.cloudstream3.utils.ExtractorLinkType
import io.github.zenvevio.cloudstream.App
import io.github.zenvevio.cloudstream.CrashReport
import io.github.zenvevio.cloudstream.DataUrl
import io.github.zenvevio.cloudstream.DiscoverApi
import io.github.zenvevio.cloudstream.Downloads
import io.github.zenvevio.cloudstream.Engine
import io.github.zenvevio.cloudstream.GlitchReport
import io.github.zenvevio.cloudstream.LastSource
import io.github.zenvevio.cloudstream.Library
import io.github.zenvevio.cloudstream.LinkEvent
import io.github.zenvevio.cloudstream.LiveApi
import io.github.zenvevio.cloudstream.LiveTv
import io.github.zenvevio.cloudstream.LocalApi
import io.github.zenvevio.cloudstream.MdbListApi
import io.github.zenvevio.cloudstream.MeasuredQuality
import io.github.zenvevio.cloudstream.Memory
import io.github.zenvevio.cloudstream.OfflineApi
import io.github.zenvevio.cloudstream.OnlineSubtitles
import io.github.zenvevio.cloudstream.Picture
import io.github.zenvevio.cloudstream.Playable
import io.github.zenvevio.cloudstream.Settings
import io.github.zenvevio.cloudstream.SkipTimes
import io.github.zenvevio.cloudstream.StreamProxy
import io.github.zenvevio.cloudstream.StremioApi
import io.github.zenvevio.cloudstream.SubtitleTranslator
import io.github.zenvevio.cloudstream.Titles
import io.github.zenvevio.cloudstream.Torrents
import io.github.zenvevio.cloudstream.Trackers
import io.github.zenvevio.cloudstream.WatchEntry
import io.github.zenvevio.cloudstream.WeTrakr
import io.github.zenvevio.cloudstream.WeTrakrApi
import java.io.File
import java.io.IOException
import java.util.Collections
import java.util.concurrent.CancellationException
import kotlin.collections.ArrayDeque
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Playback state and logic for one title: finding sources, picking the engine,
 * failing over, subtitles, skip segments and saving progress.
 */
class PlayerController(
    val api: MainAPI,
    val response: LoadResponse,
    val playable: Playable,
    chooseSource: Boolean,
    live: Boolean = false,
) {
    /**
     * Set by searchOthers; while true, defaultFilter leaves onlyFrom alone so it cannot override
     * an explicit extension choice.
     */
    var filterChosen = false
    /**
     * Engine failover wants on the current link; engineFor returns it ahead of the pinned and
     * saved choices, except for DRM links, links with audio tracks and local files. Cleared when
     * failover moves to another link and by useEngine.
     */
    private var forcedEngine: EngineKind? = null
    /**
     * Whether the links came from Engine.cached; only then does failover refresh the sources after
     * every link has failed.
     */
    private var fromCache = false
    private var grace: Job? = null
    /**
     * Keeps applyLanguages to one scheduled run after the first onPlaying; applyLanguages sets it
     * back to false if the engine is still opening, so the next onPlaying tries again.
     */
    private var languagesApplied = false
    /**
     * Last positive playback position in ms. play reopens from here, so engine switches, failovers
     * and reopens resume instead of restarting; seekTo also sets it.
     */
    private var lastGoodTime = 0L
    /**
     * Buffering that begins within 4 s of this time is not counted as a stall by onBuffering.
     */
    private var lastSeekAt = 0L
    /**
     * Variant url given to the last play, or null for the link itself. failover, reopen, restyle,
     * useEngine and the stall loop pass it back so a retry keeps the same quality; for torrents it
     * holds the stream url that Torrents.open returned.
     */
    private var lastVariantUrl: String? = null
    /**
     * Parsed master playlist of the current link; setQuality needs it and rejects variants that
     * are not in it.
     */
    private var master: HlsVariants.Master? = null
    /**
     * Fetch of the master playlist; loadVariants cancels it whenever another link loads.
     */
    private var mastersJob: Job? = null
    /**
     * Keeps the online subtitle search to one attempt; also set when a remembered subtitle choice
     * was applied.
     */
    private var onlineTried = false
    /**
     * Url of the torrent link currently opened; closeTorrent passes it to Torrents.close and
     * clears it.
     */
    private var openTorrent: String? = null
    private var otherJob: Job? = null
    /**
     * Time of the last play call; onEndReached ignores end events within 5 s of it unless the
     * engine confirms the end.
     */
    private var playCalledAt = 0L
    /**
     * True when the current open goes through the proxy only because it is HLS on a non-Exo engine
     * with no extra headers; failover then retries the link once without the proxy.
     */
    private var proxiedOnlyForHls = false
    /**
     * refreshSources runs at most once per controller.
     */
    private var refreshed = false
    /**
     * Set by release; pending opens, restyle and reloadSubtitle check it and do nothing
     * afterwards.
     */
    internal var released = false
    /**
     * Audio track id and embedded subtitle id captured by restyle before VLC restarts; onPlaying
     * reapplies them 1.2 s after the reopen. The subtitle id is null when an external file was
     * selected.
     */
    private var restoreTracks: Pair<Int, Int?>? = null
    /**
     * loadSegments fetches the skip segments only once.
     */
    private var segmentsRequested = false
    /**
     * Torrent links dropped because torrent streaming is off; used in the no-sources message.
     */
    private var skippedTorrents = 0
    private var slowWarningShown = false
    /** Set once the picture froze while playing: the next opens use software decoding. */
    internal var softwareDecode = false
    private var torrentJob: Job? = null
    /**
     * Trackers.watched is sent only once, the first time save sees 80 %.
     */
    private var trackersTold = false
    /**
     * The surface the engine draws on; detached before an engine switch and set again by attach.
     */
    private var videoView: View? = null
    /**
     * Link and variant held while the user is asked for an engine; chooseEngine plays them.
     */
    private var waiting: Pair<ExtractorLink, String?>? = null
    /**
     * Fails over when the first start takes too long; cancelled as soon as onPlaying arrives.
     */
    private var watchdog: Job? = null
    private var saver: Job? = null

    /**
     * Main-thread scope, so its coroutines write the Compose state on the UI thread; SupervisorJob
     * keeps one failing child from cancelling the rest. release cancels it.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    /**
     * Posts the delayed language and track changes; release removes everything still pending.
     */
    private val main = Handler(Looper.getMainLooper())

    /**
     * Starts as the engine firstEngine returns for the api. switchTo and restyle replace it, and
     * each replacement must be followed by listen, because a new instance has no listener.
     */
    var engine by mutableStateOf<PlaybackEngine>(firstEngine(api)); private set
    /**
     * True while the engine is still opening a source; onEndReached and applyLanguages wait on it.
     */
    private val opening get() = engine.opening

    /** Engines already tried on each link url, so failover never repeats one. */
    private val enginesTried = mutableMapOf<String, MutableSet<EngineKind>>()

    /**
     * Engine chosen by the user through chooseEngine or useEngine; engineFor uses it after
     * forcedEngine and before the saved per-source setting.
     */
    var pinnedEngine by mutableStateOf<EngineKind?>(null); private set
    /**
     * Unique by url and kept in discovery order; ranked gives the order in which they are tried.
     */
    val links = mutableStateListOf<ExtractorLink>()
    val subtitles = mutableStateListOf<SubtitleFile>()
    /**
     * True until the link search reports Done; refreshSources sets it again.
     */
    var searching by mutableStateOf(true)
    var searchError by mutableStateOf<String?>(null)
    /**
     * The link being played, or one waiting on a torrent or on the engine question.
     */
    var current by mutableStateOf<ExtractorLink?>(null)
    /**
     * Set by the first onPlaying; gates the watchdog, progress saving and end detection.
     */
    var started by mutableStateOf(false)
    var playing by mutableStateOf(false)
    /** The decoded picture size, like «1920×1080». */
    var measured by mutableStateOf<String?>(null)
    /** True when the picture is taller than wide. */
    var videoTall by mutableStateOf<Boolean?>(null)
    var buffering by mutableStateOf(true)
    /**
     * Position in ms from onTime, set ahead of the engine by seekTo.
     */
    var time by mutableLongStateOf(0L)
    var length by mutableLongStateOf(0L)
    var speed by mutableFloatStateOf(1f)
    /**
     * Volume in percent, 100 to 200, saved to Settings by changeBoost.
     */
    var boost by mutableIntStateOf(Settings.volumeBoost); private set
    /**
     * Saved zoom name from Settings; a missing or unknown name falls back to FIT.
     */
    var zoom by mutableStateOf(try { Zoom.valueOf(Settings.playerZoom) } catch (e: Throwable) { Zoom.FIT })
    /**
     * Url of an add-on subtitle or absolute path of a local subtitle file; null when an embedded
     * track or nothing is shown. play re-adds it after every open.
     */
    var selectedSubtitle by mutableStateOf<String?>(null)
    var error by mutableStateOf<String?>(null)
    var appIssue by mutableStateOf<String?>(null)
    /**
     * Set only when playback reaches the real end (see onEndReached); play clears it.
     */
    var ended by mutableStateOf(false)

    /** When the user asked to choose a source, nothing starts on its own. */
    var autoPlay = Settings.autoPlay && !chooseSource
        private set

    /** Link urls tried this session. */
    internal val tried = mutableSetOf<String>()
    /**
     * Live playback skips resume saving, skip segments, online subtitles and the WeTrakr session.
     */
    val isLive = live || response is LiveStreamLoadResponse

    /** Channel key of a live stream, read from the response url's JSON. */
    internal val channelKey: String? =
        if (api is LiveApi) runCatching { JSONObject(response.url).optString("key") }.getOrNull()?.ifBlank { null } else null

    // --- Intro/outro skip -------------------------------------------------

    var segments by mutableStateOf<List<SkipTimes.Segment>>(emptyList())
    /** The segment where we are now: the skip button is shown while one is. */
    var activeSegment by mutableStateOf<SkipTimes.Segment?>(null)
    /**
     * Each segment is auto-skipped once, so seeking back into it lets the user watch it.
     */
    private val autoSkipped = mutableSetOf<SkipTimes.Segment>()

    /**
     * All playable items of the title, in the order Engine.playables returns them.
     */
    val playables: List<Playable> = Engine.playables(response)
    /**
     * The item after the one with the same data and dub; null when this is the last item or is not
     * in the list. countdownStart needs it.
     */
    val next = playables.indexOfFirst { it.data == playable.data && it.dub == playable.dub }
        .let { i -> if (i >= 0) playables.getOrNull(i + 1) else null }

    /** Where we resume: the saved position, unless barely started or nearly finished. */
    private var startAt = 0L

    init {
        // Resume rule: 600 s saved of 3000 s is 0.2, so playback starts at 600000 ms; 30 s of 3000
        // s is 0.01 and 2900 s is about 0.97, so both start from 0.
        val progress = Library.progress(api.name, playable.data)
        if (progress != null && progress.duration > 0.0) {
            val fraction = progress.position / progress.duration
            if (fraction in 0.02..0.92) startAt = (progress.position * 1000).toLong()
        }
        // The listener has to be in place before findSources can call play.
        listen()
        scope.launch { findSources() }
        // Every 10 s while playing, progress is saved and the WeTrakr session gets the current
        // percent.
        saver = scope.launch {
            while (true) {
                delay(10_000L)
                if (playing) {
                    save()
                    trakr?.tick(percent())
                }
            }
        }
        // A picture whose time stops moving while it "plays" means the decoder stalled.
        scope.launch {
            // last is the time seen at the previous check, still the number of checks in a row it
            // did not move.
            var last = -1L
            var still = 0
            while (true) {
                delay(2_000L)
                // Counts only while playing, not buffering, past 0 and still on hardware decoding;
                // any change or pause resets the count.
                if (playing && !softwareDecode && !buffering && time > 0L && time == last) still++ else still = 0
                last = time
                // A torrent waiting after its start shows its swarm's current peers, speed and share.
                // Its stream url only: while it opens, Torrents.open's own status (gate share) stays.
                if (buffering && started && openTorrent != null) lastVariantUrl?.let { Torrents.status(it) }?.let { torrentStatus = it }
                // Four unchanged checks 2 s apart, about 8 s, switch to software decoding for good
                // and reopen the current link at the same variant; softwareDecode then stops
                // further counting.
                if (still >= 4) {
                    softwareDecode = true
                    App.toast("The video stalled: switching to software decoding")
                    current?.let { play(it, lastVariantUrl) }
                    still = 0
                }
            }
        }
    }

    var subtitleDelay by mutableLongStateOf(0L); private set
    var audioDelay by mutableLongStateOf(0L); private set
    var otherSearch by mutableStateOf<String?>(null)
    /** Which extension each link came from, for links found in other extensions. */
    val sourceOf = mutableStateMapOf<String, String>()
    var onlyFrom by mutableStateOf<String?>(null)
    var torrentStatus by mutableStateOf<Torrents.Status?>(null); private set
    var variants by mutableStateOf<List<HlsVariants.Variant>>(emptyList()); private set
    var variant by mutableStateOf<HlsVariants.Variant?>(null); internal set
    /** Subtitle files added this session with their display names. */
    val addedFiles = mutableStateListOf<Pair<File, String>>()
    var translating by mutableStateOf<String?>(null)
        private set
    var slowWarning by mutableStateOf(false)
    private val stalls = ArrayDeque<Long>()
    private val directTried = mutableSetOf<String>()
    var hdrSurface by mutableStateOf(false); private set
    private val screenHdr by lazy { Picture.screenHdrTypes(viewActivity()).isNotEmpty() }
    var askingEngine by mutableStateOf(Settings.askEngine); private set
    private val trakr: WeTrakr.Session? by lazy {
        if (isLive) null
        else WeTrakr.Session(response, playable.season, playable.episode)
    }

    /**
     * Connects the current engine's callbacks to this controller; call again after every engine
     * replacement.
     */
    private fun listen() {
        engine.listener = (object : PlaybackEngine.Listener {
            override fun onPlaying() {
                // Live channels are not remembered; for others, findSources uses LastSource to
                // resume with the same source next time.
                current?.takeIf { api !is LiveApi }?.let { LastSource.remember(api.name, response.url, it) }
                playing = true
                buffering = false
                started = true
                error = null
                watchdog?.cancel()
                // A live channel that starts is reported as working by its key.
                channelKey?.let { LiveTv.markWorking(it) }
                trakr?.playing(percent())
                // Languages are picked once, 1.5 s later, so the engine has time to list its
                // tracks.
                if (!languagesApplied) {
                    languagesApplied = true
                    main.postDelayed({ applyLanguages() }, 1500L)
                }
                // Delays are set again on each start because the engine may be a new instance.
                applyDelays()
                // Track ids saved by restyle are restored once, 1.2 s after the restart plays.
                restoreTracks?.let { (audio, spu) ->
                    restoreTracks = null
                    main.postDelayed({
                        if (audio >= 0) setAudio(audio)
                        if (spu != null) setSpu(spu)
                    }, 1200L)
                }
            }

            override fun onPaused() {
                playing = false
                trakr?.paused(percent())
            }

            override fun onBuffering(buffering: Boolean) {
                // A stall is counted only on the change into buffering after playback has started
                // and more than 4 s after the last seek, so seeks do not count.
                if (buffering && !this@PlayerController.buffering && started
                    && SystemClock.elapsedRealtime() - lastSeekAt > 4000L) {
                    stalled()
                }
                this@PlayerController.buffering = buffering
            }

            override fun onTime(ms: Long) {
                // A time tick that moves while playing ends the buffering state even if the engine
                // never reported it (Exo's last tick after a seek reports the target it waits at).
                if (buffering && playing && ms != time) buffering = false
                time = ms
                // A 0 report after a reopen leaves lastGoodTime alone, keeping the resume point.
                if (ms > 0L) lastGoodTime = ms
                updateSkip(ms)
            }

            override fun onLength(ms: Long) {
                length = ms
                // Segments need the length, so they are requested here.
                loadSegments()
            }

            override fun onEnded() {
                onEndReached()
            }

            override fun onError(message: String?) {
                if (message != null) Log.w("player", "${engine.kind.label}: $message")
                // An HTTP 401, 403 or 410 in the message refreshes the sources once; a 404, or any
                // error after that single refresh, goes to failover.
                if (message != null && Regex("HTTP (401|403|410)").containsMatchIn(message) && refreshSources()) return
                failover()
            }

            override fun onVideoSize(width: Int, height: Int) {
                // Width and height joined by a multiplication sign; 0 in either leaves no size and
                // does not touch videoTall.
                measured = if (width > 0 && height > 0) "$width\u00d7$height" else null
                if (width > 0 && height > 0) videoTall = height > width
                // With HLS variants, the tallest variant height is remembered with a 16:9 width:
                // 1080 gives 1920×1080, 720 gives 1280×720. Without variants the decoded size is
                // kept.
                val tallest = variants.mapNotNull { it.height }.maxOrNull()
                val link = current ?: return
                if (tallest != null) MeasuredQuality.remember(link.url, tallest * 16 / 9, tallest)
                else MeasuredQuality.remember(link.url, width, height)
            }
        })
    }

    fun syncSubtitles(ms: Long) {
        // Clamped to ±600000 ms, ten minutes each way.
        subtitleDelay = ms.coerceIn(-600_000L, 600_000L)
        applyDelays()
    }

    fun syncAudio(ms: Long) {
        // Same ±10 minute clamp as the subtitle delay.
        audioDelay = ms.coerceIn(-600_000L, 600_000L)
        applyDelays()
    }

    private fun applyDelays() = engine.setDelays(audioDelay, subtitleDelay)

    /**
     * Applies a changed subtitle style. ExoPlayer restyles in place; VLC has to be
     * restarted, and the current source reopened where it was.
     */
    fun restyle(): Boolean {
        val active = engine
        // Returns false when nothing was restarted: Exo restyles in place, other non-VLC engines
        // are left alone, and VLC is kept when Vlc.look already equals the current style.
        if (active is ExoEngine) { if (!released) active.restyle(); return false }
        if (released || active.kind != EngineKind.VLC) return false
        if (Vlc.look == SubtitleStyle.current()) return false
        // Tracks are saved only after a start; the embedded subtitle id is kept only when no
        // external subtitle is selected, since play re-adds an external one itself.
        val pos = if (started) Pair(
            audioTrack(),
            if (selectedSubtitle == null) spuTrack() else null) else null
        val view = active.view
        active.release()
        Vlc.restart()
        engine = VlcEngine()
        listen()
        if (view != null) attach(view)
        val link = current ?: return true
        // Not reopened after the end. A torrent link is reopened only with its known stream url,
        // because play(link) with no variant runs the torrent open path again.
        if (!ended && (lastVariantUrl != null || !Torrents.isTorrent(link))) {
            restoreTracks = pos
            play(link, lastVariantUrl)
        }
        return true
    }

    /** Shows the chosen subtitle again, with the current style. */
    fun reloadSubtitle() {
        if (released) return
        val source = selectedSubtitle ?: return
        // The source is looked up among add-on subtitles by url, then among added files by path.
        subtitles.firstOrNull { it.url == source }?.let { addSubtitle(it) }
            ?: addedFiles.firstOrNull { it.first.absolutePath == source }?.let { selectFile(it.first) }
    }

    private suspend fun findSources() {
        // A saved copy (a finished download, else what a running one has saved so far) comes
        // first and plays at once, with or without the online source.
        (Downloads.localFile(api.name, playable.data)?.let { OfflineApi.local(it, Downloads[api.name, playable.data]?.audioFile) }
            ?: Downloads.playableEarly(api.name, playable.data)?.let { OfflineApi.early(it) })
            ?.let { links.add(it); if (autoPlay && current == null) play(it) }
        // Recorded before collecting, so failover knows whether a source refresh can help.
        fromCache = Engine.cached(api, playable.data)
        Engine.links(api, playable.data).collect { event: LinkEvent ->
            when (event) {
                is LinkEvent.Link -> {
                    val link = event.link
                    // Torrents are dropped while torrent streaming is off and counted for the
                    // error message.
                    if (Torrents.isTorrent(link) && !Torrents.enabled) {
                        skippedTorrents++
                        return@collect
                    }
                    if (links.none { it.url == link.url }) {
                        links.add(link)
                        // Each new link can change whether the list defaults to this extension
                        // only.
                        defaultFilter()
                    }
                    // Auto-play does not wait for the search to end when a link matches the source
                    // that played last time.
                    if (autoPlay && current == null
                        && LastSource.find(api.name, response.url, listOf(link)) != null) {
                        App.toast("Continuing with ${link.name}")
                        play(link)
                    }
                    onNewLink()
                }
                is LinkEvent.Subtitle -> {
                    if (subtitles.none { it.url == event.subtitle.url }) subtitles.add(event.subtitle)
                }
                is LinkEvent.Done -> {
                    searching = false
                    event.error?.let { searchError = it.message ?: it.toString() }
                    // When the search ends with nothing playing, auto-play takes the best ranked
                    // link.
                    if (autoPlay && current == null) ranked().firstOrNull()?.let { play(it) }
                    if (links.isEmpty()) {
                        // With no links, skipped torrents get their own message; otherwise the
                        // search error or a generic one is kept.
                        searchError = if (skippedTorrents > 0)
                            "Only torrent sources were found ($skippedTorrents). Turn on Settings \u2192 Player \u2192 Torrent streaming, or set the add-on up with a debrid service (Torrentio: torrentio.strem.fun/configure)."
                        else searchError ?: "No sources found"
                    }
                }
            }
        }
    }

    /** The extension a link came from. */
    fun extensionOf(link: ExtractorLink): String =
        sourceOf[link.url]
            ?: (if (api is DiscoverApi) DiscoverApi.origin[link.url] else null)
            ?: if (api is StremioApi) link.source.ifBlank { api.name } else api.name

    private fun defaultFilter() {
        // Runs only while no filter is set and the user has not chosen one.
        if (onlyFrom != null || filterChosen) return
        val names = links.map { extensionOf(it) }.distinct()
        // Links from this api and another extension, such as A and B with api A, set onlyFrom to
        // A; links from one extension leave it null.
        if (names.size > 1 && names.contains(api.name)) onlyFrom = api.name
    }

    /**
     * Extensions that can be searched for the same title: not this one, not tracker, list,
     * discover or local ones, and none whose first supported type is a live TV type.
     */
    fun otherExtensions(): List<MainAPI> {
        return Engine.providers()
            .filter { provider ->
                provider.name != api.name
                    && provider !is WeTrakrApi && provider !is MdbListApi
                    && provider !is DiscoverApi && provider !is LocalApi
                    && !LiveTv.isTvType(provider.supportedTypes.firstOrNull()?.name ?: "")
            }
    }

    /**
     * Searches each target in parallel and appends new, non-duplicate links, recording which
     * extension each came from.
     */
    fun searchOthers(targets: List<MainAPI>) {
        otherJob?.cancel()
        if (targets.isEmpty()) return
        otherSearch = if (targets.size == 1) "Searching ${targets[0].name}\u2026"
        else "Searching ${targets.size} extensions\u2026"
        // One target filters the list to it; several targets clear the filter so every link shows.
        onlyFrom = targets.singleOrNull()?.name
        filterChosen = true
        otherJob = scope.launch {
            var found = 0
            val from = Collections.synchronizedSet(linkedSetOf<String>())
            // coroutineScope waits for all provider searches before the summary is written.
            coroutineScope {
                targets.forEach { provider ->
                    launch {
                        // runCatching keeps one provider's failure from cancelling the searches of
                        // the others.
                        runCatching {
                            val match = matchIn(provider) ?: return@runCatching
                            Engine.links(provider, match.data).collect { event: LinkEvent ->
                                if (event is LinkEvent.Link
                                    && (!Torrents.isTorrent(event.link) || Torrents.enabled)
                                    && links.none { it.url == event.link.url }) {
                                    sourceOf[event.link.url] = provider.name
                                    links.add(event.link)
                                    found++
                                    from.add(provider.name)
                                }
                            }
                        }
                    }
                }
            }
            // Summary such as "Found 3 more in A, B", or a not-found message naming the single
            // target.
            otherSearch = if (found == 0)
                "Not found in ${if (targets.size == 1) targets[0].name else "the other extensions"}"
            else "Found $found more in ${from.joinToString()}"
        }
    }

    /** The same movie or episode in another extension, matched by name, year and type. */
    internal suspend fun matchIn(other: MainAPI): Playable? {
        // An episode searches among series results and a movie among movie results.
        val isEpisode = playable.episode != null
        val results = other.search(response.name, 1)?.items ?: emptyList()
        val title = response.name.norm()
        val year = response.year
        val movieTypes = setOf(TvType.Movie, TvType.AnimeMovie)
        // Names match after norm, or after dropping a leading "the", so "The Office (2005)" and
        // "Office" both become "office".
        val hit = results.filter { it.name.norm() == title || it.name.norm().removePrefix("the") == title.removePrefix("the") }
            .filter { result ->
                val theirs = yearOf(result)
                // Years within one of each other match, and a missing year on either side matches
                // anything.
                year == null || theirs == null || kotlin.math.abs(theirs - year) <= 1
            }
            .filter { result ->
                val type = result.type
                // Unknown types pass; otherwise a movie type is kept only for movies and other
                // types only for episodes.
                type == null || (type in movieTypes) != isEpisode
            }
            .firstOrNull() ?: return null
        val loaded = Titles.load(other, hit.url) ?: return null
        val plays = Engine.playables(loaded)
        // The same season and episode, or the movie itself.
        return if (!isEpisode) plays.firstOrNull()
        else plays.firstOrNull { it.episode == playable.episode && (it.season ?: 1) == (playable.season ?: 1) }
    }

    /**
     * Lowercases, splits accents with NFD, then removes a parenthesised year and every character
     * outside a-z and 0-9: "Amélie (2001)" becomes "amelie".
     */
    private fun String.norm(): String =
        java.text.Normalizer.normalize(lowercase(), java.text.Normalizer.Form.NFD)
            .replace(Regex("\\(\\d{4}\\)|[^a-z0-9]"), "")

    /**
     * Only these three result types carry a year; others give null, which matchIn treats as
     * matching any year.
     */
    private fun yearOf(result: SearchResponse): Int? = when (result) {
        is MovieSearchResponse -> result.year
        is TvSeriesSearchResponse -> result.year
        is AnimeSearchResponse -> result.year
        else -> null
    }

    /** The links in the order they are tried. */
    fun ranked(): List<ExtractorLink> =
        Engine.rank(links.toList()).sortedBy { onlyFrom != null && extensionOf(it) != onlyFrom }

    // --- Torrents

    private fun closeTorrent() {
        // Stops any pending open and clears the status even when no torrent is open.
        torrentJob?.cancel()
        torrentStatus = null
        val hash = openTorrent ?: return
        openTorrent = null
        // Closing runs on its own thread, off the main thread.
        Thread { Torrents.close(hash) }.start()
    }

    /**
     * Also called on user interaction elsewhere; after it, the end of the search no longer starts
     * a link.
     */
    fun stopAutoPlay() {
        autoPlay = false
        grace?.cancel()
    }

    /**
     * null plays the link's master playlist again; a variant plays its own url.
     */
    fun setQuality(v: HlsVariants.Variant?) {
        val link = current ?: return
        val m = master ?: return
        scope.launch {
            // Only variants of the loaded master are accepted, which guards against stale lists.
            if (v != null && v !in m.variants) return@launch
            setQualityVariant(v, m, link)
        }
    }

    /** A link's own headers, plus its referer unless one is already set. */
    internal fun headersOf(link: ExtractorLink): Map<String, String> = buildMap {
        putAll(link.headers)
        // The referer is added only when no header named Referer exists in any letter case.
        if (link.referer.isNotBlank() && keys.none { it.equals("Referer", ignoreCase = true) }) {
            put("Referer", link.referer)
        }
    }

    /**
     * Clears the previous master and variants, then fetches the master for HLS or data: links
     * only.
     */
    private fun loadVariants(link: ExtractorLink) {
        mastersJob?.cancel()
        master = null
        variants = emptyList()
        variant = null
        if (!link.isM3u8 && !link.url.substringBefore('?').endsWith(".m3u8")
            && !link.url.startsWith("data:", ignoreCase = true)) return
        mastersJob = scope.launch {
            val m = withContext(Dispatchers.IO) {
                runCatching { HlsVariants.fetch(link.url, headersOf(link)) }.getOrNull()
            }
            // Dropped when another link became current during the fetch or the playlist could not
            // be read.
            if (current?.url == link.url && m != null) {
                master = m
                variants = m.variants
            }
        }
    }

    fun play(link: ExtractorLink, variantUrl: String? = null) {
        // Opening a different link closes the torrent that is open; reopening the same one, or
        // opening a variant, keeps it.
        if (variantUrl == null) {
            val open = openTorrent
            if (open != null && open != link.url) closeTorrent()
        }
        // Torrent links are opened first through Torrents.open with status updates, then play runs
        // again with the returned url as variant, so the second pass takes the normal path.
        if (variantUrl == null && Torrents.isTorrent(link)) {
            grace?.cancel()
            watchdog?.cancel()
            current = link
            tried.add(link.url)
            error = null
            ended = false
            buffering = true
            openTorrent = link.url
            torrentJob?.cancel()
            torrentJob = scope.launch {
                val result = runCatching { Torrents.open(link.url) { torrentStatus = it } }
                // A result for a link that is no longer current is dropped.
                if (current?.url != link.url) return@launch
                result.onSuccess { play(link, it) }
                val e = result.exceptionOrNull()
                // Cancellation is not reported; any other failure shows a toast and fails over.
                if (e != null && e !is CancellationException) {
                    torrentStatus = null
                    App.toast("Torrent: ${e.message}")
                    failover()
                }
            }
            return
        }
        grace?.cancel()
        // While the user is asked for an engine, the link is held and shown as current without
        // buffering.
        if (askingEngine) {
            waiting = link to variantUrl
            current = link
            buffering = false
            return
        }
        lastVariantUrl = variantUrl
        playCalledAt = SystemClock.elapsedRealtime()
        // Resumes from the last seen position, or from the saved start on the first open.
        val from = lastGoodTime.takeIf { it > 0L } ?: startAt
        // Variants are fetched again when the link changes, or when a variant was chosen and the
        // master itself is now played.
        if (variantUrl == null && (current?.url != link.url || variant != null)) {
            current = link
            loadVariants(link)
        }
        current = link
        // The VLC surface has to match the source's HDR need before the open.
        matchSurface(link)
        tried.add(link.url)
        error = null
        ended = false
        buffering = true
        // Referer and a default User-Agent are added only when the link does not set them.
        val headers = buildMap<String, String> {
            putAll(link.headers)
            if (link.referer.isNotBlank() && keys.none { it.equals("Referer", ignoreCase = true) }) {
                put("Referer", link.referer)
            }
            if (keys.none { it.equals("User-Agent", ignoreCase = true) }) {
                put("User-Agent",
                    "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/149.0.0.0 Safari/537.36")
            }
        }
        // A variant url wins over the link url; the marker suffix is removed before the url is
        // used.
        val source = (variantUrl ?: link.url).removeSuffix("#sg-expired-certificate")
        // Not HLS for live api links or file: urls; otherwise the link flag or a .m3u8 path, with
        // the query ignored, decides.
        val isHls = api !is LiveApi && !source.startsWith("file:")
            && (link.isM3u8 || source.substringBefore('?').endsWith(".m3u8", ignoreCase = true))
        val isData = source.startsWith("data:", ignoreCase = true)
        // Headers other than Referer and User-Agent need the proxy on engines that can't send them.
        val needsHeaders = isData || headers.keys.any {
            !it.equals("Referer", ignoreCase = true) && !it.equals("User-Agent", ignoreCase = true)
        }
        val kind = engineFor(link, source)
        if (engine.kind != kind) switchTo(kind)
        // Recorded before opening, so failover skips this engine on this url; an engine failover asked for counts
        // as tried even where the link keeps Exo (DRM, separate audio), else failover would ask for it for ever.
        enginesTried.getOrPut(link.url) { mutableSetOf() }.addAll(listOfNotNull(kind, forcedEngine))
        // Example: VLC, HLS, only Referer and User-Agent, not yet tried directly: true. Exo never
        // gets this flag.
        proxiedOnlyForHls = kind != EngineKind.EXO && isHls && !needsHeaders && link.url !in directTried
        val expired = link.name == "Live (expired certificate)"
        // The marked expired-certificate link is always proxied; Exo otherwise opens directly, and
        // other engines are proxied for plain HLS or extra headers.
        val proxy = expired || (kind != EngineKind.EXO && (proxiedOnlyForHls || needsHeaders))
        val isDash = link.type == ExtractorLinkType.DASH
            || source.substringBefore('?').endsWith(".mpd", ignoreCase = true)
        // An unparsable url shows its host as "?".
        val host = runCatching { Uri.parse(link.url).host }.getOrNull() ?: "?"
        CrashReport.playing(
            "${api.name}: ${response.name} (${playable.label}); source ${link.name} [${link.type}] from $host \u00b7 ${kind.label}",
            link.url, kind.name)
        val at = variant?.let { " at ${it.label}" } ?: ""
        GlitchReport.step("Playing source ${link.name} [${link.type}] from $host$at with ${kind.label}")
        // An inline playlist is logged with its first 12 lines only.
        if (isData) {
            DataUrl.decode(source)?.let {
                Log.i("player", "Inline playlist from ${link.name} (first lines):\n"
                    + it.lineSequence().take(12).joinToString("\n"))
            }
        }
        // The engine is captured so an open that finishes after a switch does not reach the
        // replacement engine.
        val target = engine
        scope.launch {
            // Proxy wrapping runs off the main thread.
            openPlayback(source, proxy, this@PlayerController, target, link, variantUrl, headers, from, isHls, isData, isDash, expired)
            if (released || target !== engine) return@launch
            // Volume, rate and zoom are set after each open so a new engine carries the current
            // values.
            target.setVolume(boost)
            target.setRate(speed)
            target.setZoom(zoom)
        }
        watchdog?.cancel()
        // Only before the first start: 12 s for live, 60 s for torrents, 25 s for others, after
        // which failover runs if the same link still has not started.
        if (!started) {
            watchdog = scope.launch {
                delay(if (api is LiveApi) 12_000L else if (Torrents.isTorrent(link)) 60_000L else 25_000L)
                if (!started && current?.url == link.url) failover()
            }
        }
        // The chosen external subtitle is added again, looked up first among add-on subtitles,
        // then among added files.
        val chosen = selectedSubtitle ?: return
        subtitles.firstOrNull { it.url == chosen }?.let { addSubtitle(it); return }
        addedFiles.firstOrNull { it.first.absolutePath == chosen }?.let { selectFile(it.first) }
    }

    fun selectFile(file: File) {
        selectedSubtitle = file.absolutePath
        showSubtitle(file.absolutePath, null)
    }

    /**
     * Paths starting with "/" become file uris, remote urls with headers go through the proxy,
     * others are parsed as they are.
     */
    private fun showSubtitle(source: String, headers: Map<String, String>?) {
        val direct = if (source.startsWith("/")) Uri.fromFile(File(source))
        else headers?.takeIf { it.isNotEmpty() }?.let { Uri.parse(StreamProxy.wrap(source, it)) } ?: Uri.parse(source)
        val clean = SubtitleStyle.currentClean()
        // Without clean-up the subtitle is added at once; with it, a cleaned copy is made first.
        if (!clean.active) {
            engine.addSubtitle(direct)
            return
        }
        // If the user picks another subtitle while cleaning runs, the result is dropped.
        val wanted = selectedSubtitle
        scope.launch {
            val result = runCatching { cleanedFile(source, headers, clean) }
            result.exceptionOrNull()?.let { Log.w("StreamGoat", "subtitle clean-up failed", it) }
            val file = result.getOrNull()
            if (selectedSubtitle != wanted) return@launch
            // A failed or empty clean-up falls back to the original uri.
            engine.addSubtitle(file?.let { Uri.fromFile(it) } ?: direct)
        }
    }

    private suspend fun cleanedFile(source: String, headers: Map<String, String>?, c: SubtitleStyle.Clean): File? =
        withContext(Dispatchers.IO) {
            // Cleaned copies go to a subtitles folder in the app cache.
            SubtitleStyle.cleanFile(source, headers, c, File(App.context.cacheDir, "subtitles"))
        }

    private fun onEndReached() {
        // End events while the engine is still opening are ignored.
        if (opening) return
        // Within 5 s of a play call, an end counts only when the engine confirms it.
        if (!engine.reallyEnded() && SystemClock.elapsedRealtime() - playCalledAt < 5000L) return
        val length = length
        val time = time
        playing = false
        // A real end needs a start, no live stream, at least 3 minutes, and a position within
        // max(20 s, 5 %) of the end. 40 minutes gives 2400000 ms, so 2280000 ms is enough; for 3
        // minutes the 20 s floor applies. Anything earlier is a failure.
        if (started && !isLive && length >= 180_000L && time >= length - maxOf(20_000L, length / 20)) {
            ended = true
            save(true)
            return
        }
        failover()
    }

    fun nextSource() {
        failover()
    }

    /** Looks for sources again once, when the ones found have expired. */
    private fun refreshSources(): Boolean {
        // Only once, and never for live api links.
        if (refreshed || api is LiveApi) return false
        refreshed = true
        // Drops the cached links so the search really asks again.
        Engine.forget(api, playable.data)
        links.clear()
        // Clears tried, so every new link can be played.
        tried.clear()
        enginesTried.clear()
        current = null
        searching = true
        error = null
        App.toast("Those sources expired; looking again\u2026")
        scope.launch { findSources() }
        return true
    }

    /** Another engine on the same link, then the link without the proxy, then the next link. */
    private fun failover() {
        val link = current
        // Torrent links skip engine fallback and go straight to the other steps.
        if (link != null && !Torrents.isTorrent(link)) {
            val used = enginesTried[link.url] ?: emptySet()
            // Example: Exo already used on this url leaves VLC; with both used, nothing is left
            // here.
            val other = fallbackOrder().firstOrNull { it !in used }
            if (other != null) {
                Log.w("player", "${link.name}: ${engine.kind.label} couldn't play it, trying ${other.label}")
                App.toast("${engine.kind.label} couldn't play it: trying ${other.label}")
                forcedEngine = other
                play(link, lastVariantUrl)
                return
            }
        }
        // directTried.add returns false the second time, so the direct retry happens once per url.
        if (link != null && proxiedOnlyForHls && directTried.add(link.url)) {
            Log.w("player", "${link.name}: failed through the proxy, trying it directly")
            play(link, lastVariantUrl)
            return
        }
        // The next link picks its engine the normal way.
        forcedEngine = null
        // The next link in ranked order that has not been tried.
        val nextLink = ranked().firstOrNull { it.url !in tried }
        if (nextLink != null) {
            App.toast("${current?.name ?: "Source"} failed, trying ${nextLink.name}")
            play(nextLink)
            return
        }
        // Links from the cache get one fresh search before giving up.
        if (fromCache && refreshSources()) return
        if (api is LiveApi) {
            // A live probe prefers a link not named "Live (unencrypted)", falling back to the
            // current one.
            val probe = links.firstOrNull { it.name != "Live (unencrypted)" } ?: current
            error = "Checking why ${response.name} doesn't play\u2026"
            if (probe != null) {
                scope.launch {
                    GlitchReport.step("Live channel ${response.name} failed on ${probe.name}")
                    failoverCheck(probe, this@PlayerController)
                }
            }
        } else {
            error = "This source can't be played. Pick another one in Sources."
        }
        // Stops the buffering state so the error shows.
        buffering = false
    }

    /** Picks the remembered or preferred audio and subtitle languages. */
    private fun applyLanguages() {
        // While opening, the flag is cleared so the next onPlaying schedules this again.
        if (opening) {
            languagesApplied = false
            return
        }
        // Choices remembered for the title win over the language settings.
        val (audioDone, subsDone) = applyRemembered()
        if (subsDone) onlineTried = true
        // Settings lists languages separated by commas, blanks removed.
        val audio = Settings.audioLanguage.split(',').map { it.trim() }.filter { it.isNotBlank() }
        if (audio.isNotEmpty() && !audioDone) {
            // Id -1 is skipped because it stands for "off", as pickSpu stores it.
            audioTracks().filter { it.id != -1 }
                .firstOrNull { track -> audio.any { OnlineSubtitles.matches(track.name, it) || track.name.contains(it, ignoreCase = true) } }
                ?.let { setAudio(it.id) }
        }
        val subs = Settings.subtitleLanguage.split(',').map { it.trim() }.filter { it.isNotBlank() }
        if (subs.isEmpty() || selectedSubtitle != null || subsDone) return
        val tracks = spuTracks().filter { it.id != -1 }
        for (lang in subs) {
            val name = OnlineSubtitles.languageName(lang)
            // An embedded track matches by full language name, or by the setting itself only when
            // longer than two letters: "en" would also match "French".
            tracks.firstOrNull {
                (it.name.contains(lang, ignoreCase = true) && lang.length > 2) || it.name.contains(name, ignoreCase = true)
            }?.let { setSpu(it.id); return }
            // Without an embedded track, an add-on subtitle in that language is used.
            subtitles.firstOrNull { OnlineSubtitles.matches(it.lang, lang) }?.let { addSubtitle(it); return }
        }
        // The online search runs once, not for live, and only when the setting allows it.
        if (!onlineTried && !isLive && Settings.subtitleOnline) {
            onlineTried = true
            scope.launch {
                val found = runCatching {
                    OnlineSubtitles.search(OnlineSubtitles.query(response, playable.season, playable.episode))
                }.getOrNull() ?: emptyList()
                // Abandoned if a subtitle was chosen while the search ran.
                if (selectedSubtitle != null) return@launch
                // Takes the first preferred language that has a result.
                subs.firstNotNullOfOrNull { lang -> found.firstOrNull { OnlineSubtitles.matches(it.language, lang) } }
                    ?.let { addOnlineSubtitle(it) }
            }
        }
    }

    /**
     * Downloads in the background, then selects the file; failures show a toast.
     */
    fun addOnlineSubtitle(r: OnlineSubtitles.Result) {
        App.toast("Downloading ${r.languageName} subtitles\u2026")
        scope.launch {
            runCatching { OnlineSubtitles.download(r) }
                .onSuccess { addSubtitleFile(it, r.languageName) }
                .onFailure { App.toast("Couldn't download subtitles: ${it.message}") }
        }
    }

    /**
     * The file is selected, listed for later selection and shown.
     */
    fun addSubtitleFile(file: File, name: String = file.name) {
        selectedSubtitle = file.absolutePath
        addedFiles.add(file to name)
        showSubtitle(file.absolutePath, null)
    }

    /** The name of the subtitles a translation would start from. */
    fun translateSourceName(): String? {
        // Same order as translateSourceFile: chosen added file, chosen add-on subtitle, first
        // add-on subtitle, first added file.
        val chosen = selectedSubtitle
        addedFiles.firstOrNull { it.first.absolutePath == chosen }?.let { return it.second }
        subtitles.firstOrNull { it.url == chosen }?.let { return it.lang }
        subtitles.firstOrNull()?.lang?.let { return it }
        return addedFiles.firstOrNull()?.second
    }

    /** The subtitle file a translation starts from, downloaded into the cache if needed. */
    private suspend fun translateSourceFile(): File? = withContext(Dispatchers.IO) {
        val chosen = selectedSubtitle
        addedFiles.firstOrNull { it.first.absolutePath == chosen }?.let { return@withContext it.first }
        val sub = subtitles.firstOrNull { it.url == chosen } ?: subtitles.firstOrNull()
            ?: return@withContext addedFiles.firstOrNull()?.first
        // file: urls and absolute paths are used as they are; other urls are downloaded.
        if (sub.url.startsWith("file:")) return@withContext File(Uri.parse(sub.url).path!!)
        if (sub.url.startsWith("/")) return@withContext File(sub.url)
        val dir = File(App.context.cacheDir, "subtitles")
        dir.mkdirs()
        // The cache name comes from the url's hash, so a non-empty earlier download is reused.
        val file = File(dir, "x-${sub.url.hashCode().toUInt()}.sub")
        if (file.isFile && file.length() != 0L) return@withContext file
        val headers = sub.headers
            ?: listOfNotNull(current?.referer?.ifBlank { null }?.let { "Referer" to it }).toMap()
        val res = app.get(sub.url, headers = headers, timeout = 20L)
        // A failed response throws, and translateSubtitles turns that into a toast.
        if (!res.isSuccessful) throw IOException("HTTP ${res.code}")
        file.writeBytes(res.body.bytes())
        file
    }

    fun translateSubtitles(lang: String) {
        val name = SubtitleTranslator.languageName(lang)
        // Nothing happens when no subtitles exist to start from.
        val from = translateSourceName() ?: return
        translating = name
        App.toast("Translating subtitles to $name\u2026")
        scope.launch {
            try {
                val file = translateSourceFile() ?: throw IOException("No subtitles to translate")
                val out = SubtitleTranslator.translateFile(file, lang, File(App.context.cacheDir, "subtitles"))
                addSubtitleFile(out, "$from \u2192 $name")
                App.toast("Subtitles: $name (translated)")
            } catch (e: Throwable) {
                // Cancellation is passed on; other errors show a toast.
                if (e is CancellationException) throw e
                App.toast("Couldn't translate: ${e.message ?: e}")
            } finally {
                // The translating state is always cleared, whatever the outcome.
                translating = null
            }
        }
    }

    private fun loadSegments() {
        // Once only, not for live, and only with a known length.
        if (segmentsRequested || isLive || length <= 0L) return
        // Skipped unless a skip button, auto-skip or auto-play-next setting needs segments.
        if (!Settings.skipButtons && !Settings.autoSkip && !Settings.autoPlayNext) return
        segmentsRequested = true
        scope.launch {
            // A failed lookup leaves no segments.
            segments = runCatching {
                SkipTimes.forEpisode(response, playable.season, playable.episode, length)
            }.getOrDefault(emptyList())
        }
    }

    private fun updateSkip(t: Long) {
        // A segment counts until 1 s before its end, so after a seek to its end it is not found
        // again: for 60000–90000, t 89500 is already outside.
        val segment = segments.firstOrNull { t >= it.start && t < it.end - 1000 }
        // Auto-skip jumps to the segment's end once per segment and hides the button.
        if (segment != null && Settings.autoSkip && segment !in autoSkipped) {
            autoSkipped.add(segment)
            seekTo(segment.end)
            activeSegment = null
            return
        }
        // The button only shows when skip buttons are on.
        activeSegment = if (segment != null && Settings.skipButtons) segment else null
    }

    fun skipSegment() {
        activeSegment?.let { seekTo(it.end) }
        activeSegment = null
    }

    /** When the next-episode countdown starts: at the credits, or 20 s before the end. */
    fun countdownStart(): Long? {
        // No countdown without a next item, for live, or under 5 minutes.
        if (next == null || isLive || length < 300_000L) return null
        val credits = segments.firstOrNull {
            // Credits count only in the second half and more than 5 s before the end: 1800000 ms
            // with credits at 1700000 starts there; without credits, at 1780000.
            it.kind == SkipTimes.Kind.CREDITS && it.start > length / 2 && it.start < length - 5000
        }
        return credits?.start ?: (length - 20_000)
    }

    fun togglePause() {
        if (playing) pause() else resume()
    }

    fun pause() {
        engine.pause()
    }

    fun resume() {
        engine.play()
    }

    fun seekBy(ms: Long) {
        // Clamped to 0 and the length; with no known length only the lower bound applies.
        seekTo((time + ms).coerceIn(0L, length.takeIf { it > 0L } ?: Long.MAX_VALUE))
    }

    fun seekTo(ms: Long) {
        // time and lastGoodTime are set before the engine reports, so the UI and any reopen use
        // the target.
        time = ms
        lastGoodTime = ms
        lastSeekAt = SystemClock.elapsedRealtime()
        engine.seekTo(ms)
    }

    /**
     * A positive setting wins; otherwise the value from Memory.bufferMb is used.
     */
    internal fun bufferMemoryMb(): Int =
        Settings.bufferMemoryMb.takeIf { it > 0 } ?: Memory.bufferMb

    /** Seconds to buffer ahead, capped by what fits in the buffer memory at the stream's bandwidth. */
    internal fun bufferAheadMs(variantUrl: String?): Int {
        // The chosen variant, else the highest bandwidth one. With 64 MB and 8000000 bit/s the cap
        // is 536870912 / 8000000, about 67 s; a setting of 120 s gives 67000 ms. The floor is 10
        // s.
        val v = variants.firstOrNull { it.url == variantUrl } ?: variants.maxByOrNull { it.bandwidth ?: 0L }
        val bandwidth = v?.bandwidth?.takeIf { it > 0L }
        val cap = if (bandwidth != null) (bufferMemoryMb() * 8L * 1024 * 1024 / bandwidth).toInt() else Int.MAX_VALUE
        return minOf(Settings.bufferAheadSec, cap).coerceAtLeast(10) * 1000
    }

    /** Three stalls within two minutes show the slow-connection warning, once. */
    private fun stalled() {
        val now = SystemClock.elapsedRealtime()
        stalls.addLast(now)
        // Stalls older than 2 minutes are dropped; stalls at 0, 50 and 100 s raise the warning,
        // while 0, 130 and 140 s leave only two.
        while (stalls.isNotEmpty() && now - stalls.first() > 120_000L) stalls.removeFirst()
        if (stalls.size >= 3 && !slowWarningShown) {
            slowWarning = true
            slowWarningShown = true
        }
    }

    fun changeBoost(percent: Int) {
        // Clamped to 100–200 % and saved.
        boost = percent.coerceIn(100, 200)
        Settings.volumeBoost = boost
        engine.setVolume(boost)
    }

    fun setRate(rate: Float) {
        speed = rate
        engine.setRate(rate)
    }

    fun cycleZoom(): Zoom {
        // FIT goes to FILL, FILL to STRETCH, and any other value back to FIT.
        val nextZoom = when (zoom) {
            Zoom.FIT -> Zoom.FILL
            Zoom.FILL -> Zoom.STRETCH
            else -> Zoom.FIT
        }
        setZoomMode(nextZoom)
        return nextZoom
    }

    fun reopen() {
        current?.let { play(it, lastVariantUrl) }
    }

    fun setZoomMode(z: Zoom) {
        zoom = z
        engine.setZoom(z)
        // Saved by name, which the zoom property reads at start.
        Settings.playerZoom = z.name
    }

    fun audioTracks(): List<TrackInfo> = engine.audioTracks()

    fun audioTrack(): Int = engine.audioTrack()

    fun setAudio(id: Int) {
        engine.setAudio(id)
    }

    fun spuTracks(): List<TrackInfo> = engine.subtitleTracks()

    fun spuTrack(): Int = engine.subtitleTrack()

    fun setSpu(id: Int) {
        // An embedded track replaces any external subtitle choice.
        selectedSubtitle = null
        engine.setSubtitle(id)
    }

    // --- Track choices remembered per title

    private val choicePrefs: SharedPreferences
        get() = App.context.getSharedPreferences("player_choices", Context.MODE_PRIVATE)

    /**
     * Key per extension and title url, so every episode of a title shares the choices.
     */
    private val showKey: String
        get() = "${api.name}|${response.url}"

    /**
     * Stored by name, because applyRemembered matches names on later opens.
     */
    fun pickAudio(id: Int) {
        setAudio(id)
        audioTracks().firstOrNull { it.id == id }?.name?.let {
            choicePrefs.edit().putString("audio|$showKey", it).apply()
        }
    }

    fun pickSpu(id: Int) {
        setSpu(id)
        // -1 is stored as "off"; an id without a known track stores nothing.
        val name = if (id == -1) "off" else spuTracks().firstOrNull { it.id == id }?.name ?: return
        choicePrefs.edit().putString("subs|$showKey", "track:$name").apply()
    }

    fun pickSubtitle(s: SubtitleFile) {
        addSubtitle(s)
        // Stored by language, which applyRemembered matches against the add-on subtitles.
        choicePrefs.edit().putString("subs|$showKey", "file:${s.lang}").apply()
    }

    /** Applies the remembered choices; says whether audio and subtitles were set. */
    private fun applyRemembered(): Pair<Boolean, Boolean> {
        val audioName = choicePrefs.getString("audio|$showKey", null)
        val audioDone = if (audioName != null) {
            val tracks = audioTracks().filter { it.id != -1 }
            // Exact name first, then ignoring case.
            val track = tracks.firstOrNull { it.name == audioName }
                ?: tracks.firstOrNull { it.name.equals(audioName, ignoreCase = true) }
            if (track != null) {
                setAudio(track.id)
                true
            } else false
        } else false
        val subs = choicePrefs.getString("subs|$showKey", null)
        // Stored forms: "track:off", "track:" plus a name, or "file:" plus a language; anything
        // else sets nothing.
        val subsDone = when {
            subs == null -> false
            subs == "track:off" -> {
                setSpu(-1)
                true
            }
            subs.startsWith("track:") ->
                spuTracks().firstOrNull { it.id != -1 && it.name == subs.removePrefix("track:") }
                    ?.let { setSpu(it.id); true } ?: false
            subs.startsWith("file:") ->
                subtitles.firstOrNull { it.lang == subs.removePrefix("file:") }
                    ?.let { addSubtitle(it); true } ?: false
            else -> false
        }
        return audioDone to subsDone
    }

    fun addSubtitle(s: SubtitleFile) {
        selectedSubtitle = s.url
        showSubtitle(s.url, s.headers)
    }

    // --- Video surface

    private fun viewActivity(): Activity? {
        // Walks the wrapper chain from the view's context to its Activity; null without a view or
        // Activity.
        var context: Context? = videoView?.context
        while (context is ContextWrapper) {
            if (context is Activity) return context
            context = context.baseContext
        }
        return null
    }

    fun createView(context: Context): View = engine.createView(context)

    fun attach(view: View) {
        // A different previous view is detached first.
        videoView?.takeIf { it !== view }?.let { engine.detach(it) }
        videoView = view
        // Non-VLC engines always get the HDR surface flag; VLC follows Picture.useHdrSurface for
        // the current link.
        hdrSurface = engine.kind != EngineKind.VLC || Picture.useHdrSurface(current, screenHdr)
        engine.attach(view, hdrSurface)
    }

    /** VLC needs a surface of the right kind for HDR sources; swaps it when that changes. */
    private fun matchSurface(link: ExtractorLink) {
        if (engine.kind != EngineKind.VLC) return
        val hdr = Picture.useHdrSurface(link, screenHdr)
        // Only a change of surface kind swaps the surface.
        if (hdr == hdrSurface) return
        val view = videoView
        // Without a view the flag is only noted, and attach uses it later.
        if (view == null) {
            hdrSurface = hdr
            return
        }
        engine.detach(view)
        hdrSurface = hdr
        engine.attach(view, hdr)
    }

    fun detach(view: Any) {
        // Only the view in use is detached; other views are ignored.
        if (view === videoView) {
            (view as? View)?.let { engine.detach(it) }
            videoView = null
        }
    }

    // --- Engine choice

    private fun engineFor(link: ExtractorLink, source: String): EngineKind {
        // DRM links and links with separate audio tracks always use Exo, ahead of every other
        // choice.
        if (link is DrmExtractorLink || link.audioTracks.isNotEmpty()) return EngineKind.EXO
        // Local files use Exo unless failover is forcing another engine.
        if (link.source == "Local file" && forcedEngine == null) return EngineKind.EXO
        forcedEngine?.let { return it }
        pinnedEngine?.let { return it }
        // Saved engine for this source kind; an unknown or missing value means EXO.
        val chosen = runCatching {
            EngineKind.valueOf(Settings.engineFor(sourceKind(link, source).key))
        }.getOrDefault(EngineKind.EXO)
        // If this engine crashed the app on this url, the other one is used instead.
        if (CrashReport.crashedEngine(link.url) == chosen.name) {
            val other = if (chosen == EngineKind.EXO) EngineKind.VLC else EngineKind.EXO
            App.toast("${chosen.label} closed the app on this source last time: playing it with ${other.label}")
            return other
        }
        return chosen
    }

    fun sourceKind(link: ExtractorLink? = current, source: String = link?.url ?: ""): PlayerSource {
        // Checked in order: live api, torrent, offline api or file path, Stremio, any other
        // extension.
        if (api is LiveApi) return PlayerSource.LIVE
        if (link != null && Torrents.isTorrent(link)) return PlayerSource.TORRENT
        if (api is OfflineApi || source.startsWith("file:") || source.startsWith("/")) return PlayerSource.FILE
        return if (api is StremioApi) PlayerSource.STREMIO else PlayerSource.EXTENSION
    }

    fun chooseEngine(kind: EngineKind, remember: Boolean) {
        // The waiting link if there is one, else the current link.
        val link = waiting?.first ?: current
        // Remembering saves the choice for that link's source kind.
        if (remember && link != null) Settings.setEngineFor(sourceKind(link).key, kind.name)
        pinnedEngine = kind
        askingEngine = false
        waiting?.let { (waitingLink, waitingVariant) ->
            waiting = null
            play(waitingLink, waitingVariant)
        }
    }

    private fun fallbackOrder(): List<EngineKind> {
        val order = listOf(EngineKind.EXO, EngineKind.VLC)
        val used = current?.url?.let { enginesTried[it] } ?: emptySet()
        // The used set keeps insertion order, so a link first tried with VLC falls back VLC then
        // EXO.
        if (used.firstOrNull() == EngineKind.VLC) return listOf(EngineKind.VLC, EngineKind.EXO)
        return order
    }

    private fun switchTo(kind: EngineKind) {
        val old = engine
        // The view is detached and cleared, so the new engine draws nowhere until attach gets a
        // view.
        videoView?.let { old.detach(it) }
        videoView = null
        old.release()
        fun make(k: EngineKind): PlaybackEngine = when (k) {
            EngineKind.EXO -> ExoEngine(App.context)
            EngineKind.VLC -> VlcEngine()
        }
        // If the engine cannot be created, the other one is used instead.
        engine = runCatching { make(kind) }.getOrElse { e ->
            Log.w("player", "Couldn't start ${kind.label}", e)
            val other = if (kind == EngineKind.VLC) EngineKind.EXO else EngineKind.VLC
            App.toast("${kind.label} isn't available on this device: using ${other.label}")
            make(other)
        }
        listen()
    }

    fun useEngine(kind: EngineKind?) {
        pinnedEngine = kind
        forcedEngine = null
        current?.let {
            // Clears the engines tried on this link, so failover can try them all again.
            enginesTried.remove(it.url)
            play(it, lastVariantUrl)
        }
    }

    // --- Progress and trackers

    private fun percent(): Double = if (length > 0L) time * 100.0 / length else 0.0

    fun save(finished: Boolean = false) {
        // Finished tells WeTrakr 100 % even when nothing started.
        if (finished) trakr?.stopped(100.0)
        if (isLive || !started) return
        val total = length.takeIf { it > 0L } ?: return
        val at = if (finished) total else time
        // At 80 %, such as 32 minutes of 40, trackers are told once.
        if (!trackersTold && at.toDouble() / total >= 0.8) {
            trackersTold = true
            Trackers.watched(response, playable.season, playable.episode)
        }
        // Positions go to the library in seconds; the label is added only for titles with several
        // items.
        Library.record(WatchEntry(api.name, response.url, response.name, response.posterUrl, playable.data,
            if (playables.size > 1) playable.label else null, at / 1000.0, total / 1000.0,
            System.currentTimeMillis()))
    }

    fun release() {
        // WeTrakr hears the stop only if playback began.
        if (started) trakr?.stopped(percent())
        // Set before anything is freed, so pending opens and delayed work bail out.
        released = true
        CrashReport.playing(null)
        // Progress is saved before the engine is freed, while time and length are still valid.
        save()
        closeTorrent()
        scope.cancel()
        main.removeCallbacksAndMessages(null)
        videoView?.let { engine.detach(it) }
        videoView = null
        engine.release()
    }

    internal fun onNewLink() {}
}

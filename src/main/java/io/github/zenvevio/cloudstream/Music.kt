/*
 * Keeps one app-wide audio player whose state lives in Compose state, so any screen reading
 * current, playing, position or queue recomposes when VLC events or queue edits change it. play()
 * records history, then either opens a downloaded file directly or resolves a stream URL off the
 * main thread (NewPipe first, then each Piped instance in turn) and hands it to the shared VLC
 * MediaPlayer. VLC events feed back into that state, and EndReached calls next(), which walks the
 * queue under the repeat and shuffle rules and falls back to the related songs gathered during
 * resolution. savePlace() and restoreLast() keep the track and its position in SharedPreferences,
 * and resumeAt carries that position until the first Playing event seeks to it.
 */
package io.github.zenvevio.cloudstream

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import com.elvarex.cloudstream3.app

import io.github.zenvevio.cloudstream.player.Vlc

import java.util.concurrent.ConcurrentHashMap

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

import org.json.JSONArray
import org.json.JSONObject
import org.schabi.newpipe.extractor.ServiceList
import org.schabi.newpipe.extractor.search.SearchInfo
import org.schabi.newpipe.extractor.services.youtube.linkHandler.YoutubeSearchQueryHandlerFactory
import org.schabi.newpipe.extractor.stream.StreamInfo
import org.schabi.newpipe.extractor.stream.StreamInfoItem
import org.videolan.libvlc.Media
import org.videolan.libvlc.MediaPlayer

/**
 * Music mode: audio from YouTube via NewPipeExtractor, played through VLC.
 * Singleton so it keeps playing when you switch tabs. next() walks the queue
 * and, when it runs out, continues with related songs; with nothing left it
 * stops.
 */
object Music {

    /**
     * url is the identity used to find duplicates in queue edits; seconds is the duration in
     * seconds, converted to milliseconds for length.
     */
    data class Track(
        val url: String,
        val title: String,
        val artist: String,
        val thumbnail: String?,
        val seconds: Long,
    )

    /**
     * Null means idle; playNext and addToQueue then start playback instead of editing the queue.
     */
    var current: Track? by mutableStateOf(null)
        private set
    var playing by mutableStateOf(false)
        private set
    var loading by mutableStateOf(false)
        internal set
    /**
     * position and length are in milliseconds, matching what VLC reports; position is overwritten
     * on every TimeChanged event.
     */
    var position by mutableLongStateOf(0L)
        private set
    var length by mutableLongStateOf(0L)
        private set
    var error by mutableStateOf<String?>(null)

    /** The tracks next/previous walk through; set by each call to play(). */
    var queue by mutableStateOf<List<Track>>(emptyList())
        internal set

    /** Pick the next track at random from the queue. */
    var shuffle by mutableStateOf(false)

    /** 0 = off, 1 = repeat all, 2 = repeat current. */
    var repeat by mutableStateOf(0)

    /** Popular music for the home screen. */
    var popular by mutableStateOf<List<Track>>(emptyList())
        internal set

    /**
     * Created on first access, so VLC is only set up once music is used; the listener below is the
     * only place that sets playing to true and clears loading after a successful open.
     */
    internal val player: MediaPlayer by lazy {
        MediaPlayer(Vlc.lib).apply {
            setEventListener { e ->
                when (e.type) {
                    MediaPlayer.Event.Playing -> {
                        playing = true
                        loading = false
                        MusicService.update()
                        // Resume where the last session left off, once
                        // playback has actually started.
                        val resume = resumeAt
                        // resumeAt is zeroed before seeking so a later Playing event, after a
                        // pause and resume, does not jump back; e.g. restoreLast seeded 95000, the
                        // first Playing seeks to 95 s and later ones leave the time alone.
                        if (resume > 0) {
                            resumeAt = 0
                            runCatching { time = resume }
                        }
                    }
                    MediaPlayer.Event.Paused,
                    MediaPlayer.Event.Stopped -> {
                        playing = false
                        // While idle, the service is not updated here, since stop() clears current
                        // and then updates it itself.
                        if (current != null) MusicService.update()
                    }
                    // VLC reports the real duration once the stream is parsed.
                    MediaPlayer.Event.LengthChanged -> Music.length = e.lengthChanged
                    MediaPlayer.Event.TimeChanged -> Music.position = e.timeChanged
                    // The event arrives on VLC's thread, while next() changes Compose state and
                    // starts playback, so the call is posted to the main dispatcher.
                    MediaPlayer.Event.EndReached -> App.scope.launch(Dispatchers.Main) { next() }
                    MediaPlayer.Event.EncounteredError -> {
                        loading = false; playing = false
                        error = "Couldn't play this song"
                    }
                }
            }
        }
    }

    // Search term → the YouTube URL it resolved to.
    internal val found = ConcurrentHashMap<String, String>()

    // Piped API instances, used when NewPipe can't extract the audio.
    internal val piped = System.getProperty("cs.piped")?.let { listOf(it) } ?: listOf(
        "https://pipedapi.kavin.rocks",
        "https://pipedapi.adminforge.de",
        "https://api.piped.private.coffee",
        "https://pipedapi.r4fo.com",
        "https://pipedapi.leptons.xyz"
    )

    /**
     * Null uploader names become an empty string, and the widest thumbnail is chosen.
     */
    internal fun track(s: StreamInfoItem) = Track(
        s.url,
        s.name,
        s.uploaderName?.removeSuffix(" - Topic") ?: "",
        s.thumbnails.maxByOrNull { it.width }?.url,
        s.duration,
    )

    /** Popular music in the user's country, via Piped's trending API so the
     *  home screen has something to show before a single song is played. */
    suspend fun loadPopular(): List<Track> = withContext(Dispatchers.IO) {
        // Falls back to "US" when the locale carries no country.
        val country = java.util.Locale.getDefault().country.ifBlank { "US" }
        for (instance in piped) {
            // A failing instance (network error, timeout, bad JSON) is swallowed here, and an
            // instance with no usable entries is also passed over, so the loop moves on to the
            // next one.
            runCatching {
                val arr = JSONArray(app.get("$instance/trending?region=$country", timeout = 10L).text)
                val tracks = (0 until arr.length()).map { arr.getJSONObject(it) }
                    .filter { it.optString("type") == "stream" }
                    .mapNotNull { o ->
                        val url = o.optString("url")
                        // Only relative watch paths are kept, so prefixing them gives a full
                        // YouTube URL.
                        if (!url.startsWith("/watch")) return@mapNotNull null
                        Track(
                            "https://www.youtube.com$url",
                            o.optString("title"),
                            o.optString("uploaderName").removeSuffix(" - Topic"),
                            o.optString("thumbnail").takeIf { it.isNotBlank() },
                            o.optLong("duration"),
                        )
                    }.take(20)
                if (tracks.isNotEmpty()) return@withContext tracks
            }
        }
        // Reached only when every instance failed or returned nothing usable.
        emptyList()
    }

    /** Fetch the related songs for [track] unless they are already loaded. */
    suspend fun loadSuggestions(track: Track) {
        withContext(Dispatchers.IO) {
            val url = found[track.url] ?: track.url
            // Skipped when the suggestions already belong to this URL, or when the link is still
            // an unresolved search query, since StreamInfo needs a real video link.
            if (url == suggestionsFor || url.startsWith("ytsearch:")) return@withContext
            // On failure the previous suggestions stay in place.
            runCatching { setSuggestions(url, StreamInfo.getInfo(ServiceList.YouTube, url)) }
        }
    }

    // YouTube's related songs for the track that's playing; next() continues
    // with them once the queue runs out.
    var suggestions by mutableStateOf<List<Track>>(emptyList())
        private set

    /** Set the related tracks (songs of 1 to 15 minutes) for the track that
     *  just started playing. Called from the audio-URL resolve, which already
     *  fetched the full StreamInfo, so this costs no extra network call. */
    internal fun setSuggestions(from: String, info: StreamInfo) {
        // 60..900 seconds is the 1 to 15 minute window; the source video itself is excluded.
        val raw = info.relatedItems.filterIsInstance<StreamInfoItem>()
            .filter { it.url != from && it.duration in 60..900 }
        // An empty result leaves both suggestions and suggestionsFor unchanged, so next() keeps
        // the earlier related songs.
        if (raw.isNotEmpty()) {
            suggestions = raw.map(::track)
            suggestionsFor = from
        }
    }

    /** The track [suggestions] was built around. */
    internal var suggestionsFor: String? = null

    // ---- search ---------------------------------------------------------------

    suspend fun search(query: String): List<Track> = withContext(Dispatchers.IO) {
        val service = ServiceList.YouTube
        // Searches with the MUSIC_SONGS filter; channels, playlists and other non-stream items are
        // dropped below.
        val info = SearchInfo.getInfo(
            service,
            service.searchQHFactory.fromQuery(
                query,
                listOf(YoutubeSearchQueryHandlerFactory.MUSIC_SONGS),
                ""
            )
        )
        info.relatedItems.mapNotNull { if (it is StreamInfoItem) track(it) else null }
    }

    // ---- playback -------------------------------------------------------------

    /** Resolve a YouTube link (or a "ytsearch:" query) to a playable audio
     *  stream URL, preferring m4a streams when [m4a] is set. */
    suspend fun audioUrl(link: String, m4a: Boolean = false): String = withContext(Dispatchers.IO) {
        // A search link uses the cached URL in found, or else the first search hit, which is
        // cached; with no hit it throws the "Couldn't find" message that play() recognises by its
        // prefix.
        val url = if (link.startsWith("ytsearch:")) found[link]
            ?: search(link.removePrefix("ytsearch:")).firstOrNull()?.url?.also { found[link] = it }
            ?: throw IllegalStateException("Couldn't find this song on YouTube")
        else link
        // First try NewPipe.
        val newpipe = runCatching {
            val info = StreamInfo.getInfo(ServiceList.YouTube, url)
            // Nested so that a failure here does not discard a stream that was found.
            runCatching { setSuggestions(url, info) }   // free: info already fetched
            // Without high quality, keep to streams of at most 160 kbps when
            // there are any.
            var streams = info.audioStreams
            if (!Settings.musicHighQuality)
                // E.g. streams of 48, 128, 160 and 256 kbps leave 48, 128 and 160; a bitrate of 0
                // is also dropped, and if nothing remains the full list is used again.
                streams = streams.filter { it.averageBitrate in 1..160 }
                    .ifEmpty { streams }
            // With m4a set, the highest-bitrate m4a stream wins; with none, the highest-bitrate
            // stream of any format.
            val pick = (if (m4a) streams.filter { it.format?.suffix == "m4a" }
                .maxByOrNull { it.averageBitrate } else null)
                ?: streams.maxByOrNull { it.averageBitrate }
            pick?.content ?: throw IllegalStateException("No audio for this song")
        }
        newpipe.getOrNull()?.let { return@withContext it }
        // Fallback: ask the Piped instances for the stream list.
        val id = Regex("(?:v=|youtu\\.be/|/shorts/)([\\w-]{11})").find(url)?.groupValues?.get(1)
            ?: throw newpipe.exceptionOrNull()!!
        for (base in piped) {
            runCatching {
                val json = JSONObject(app.get("$base/streams/$id", timeout = 10L).text)
                val audio = json.getJSONArray("audioStreams")
                val streams = (0 until audio.length()).map { audio.getJSONObject(it) }
                    .filter { it.optString("url").startsWith("http") }
                val pick = (if (m4a) streams.filter { it.optString("mimeType").contains("mp4") }
                    .maxByOrNull { it.optInt("bitrate") } else null)
                    ?: streams.maxByOrNull { it.optInt("bitrate") }
                pick?.getString("url")
            }.getOrNull()?.let { return@withContext it }
        }
        // Every Piped instance failed; NewPipe's original error is preferred as the cause.
        throw newpipe.exceptionOrNull() ?: IllegalStateException("No audio for this song")
    }

    /**
     * list becomes the whole queue, one track by default; state is set before any async work so
     * the UI shows loading at once.
     */
    fun play(track: Track, list: List<Track> = listOf(track)) {
        queue = list; current = track; loading = true; error = null
        // Show the song's known duration until VLC reports the real one.
        position = 0L
        // E.g. 215 seconds gives a 215000 ms bar until LengthChanged replaces it.
        length = track.seconds * 1000
        WebHistory.songs.add(
            HistoryStore.Entry(track.url, track.title, track.artist, track.thumbnail)
        )
        // Downloaded? Play from disk — no extraction, works in flight mode.
        val local = MusicLibrary.localFile(track.url)
        if (local != null) {
            val opened = runCatching {
                player.stop()
                Media(Vlc.lib, Uri.fromFile(local)).apply {
                    // ":no-video" keeps VLC from decoding a video track; the local Media reference
                    // is released once handed to the player, which keeps its own.
                    addOption(":no-video"); player.media = this; release()
                }
                player.play()
            }
            if (opened.isFailure) { loading = false; error = "Couldn't play \"${track.title}\"" }
            // No extraction ran, so fetch the related songs separately.
            App.scope.launch { loadSuggestions(track) }
            return
        }
        App.scope.launch {
            runCatching {
                // The 45-second cap covers the whole resolve, including search and every Piped
                // attempt; running out surfaces as TimeoutCancellationException.
                withTimeout(45_000) { audioUrl(track.url) }
            }.onSuccess { url ->
                // A newer play() has taken over since this resolve began.
                if (current != track) return@onSuccess
                runCatching {
                    player.stop()
                    Media(Vlc.lib, Uri.parse(url)).apply {
                        addOption(":no-video")
                        player.media = this
                        release()
                    }
                    player.play()
                }.onFailure { loading = false; error = "Couldn't play \"${track.title}\"" }
            }.onFailure {
                if (current != track) return@onFailure
                loading = false
                // Depends on the exact message thrown in audioUrl for search misses; changing that
                // text changes which error is shown.
                val wasntFound = it is IllegalStateException &&
                    it.message?.startsWith("Couldn't find") == true
                error = when {
                    wasntFound -> "Couldn't find \"${track.title}\" on YouTube"
                    it is TimeoutCancellationException -> "YouTube is taking too long. Tap ▶ to retry"
                    else -> "Couldn't play \"${track.title}\". Tap ▶ to retry"
                }
            }
        }
    }

    /** Add a track right after the current one — plays next, then the rest. */
    fun playNext(track: Track) {
        if (current == null) { play(track); return }
        // E.g. queue [A, B, C] with A current, playNext(C): without is [A, B], cur is 0, at is 1,
        // giving [A, C, B]; coerceIn turns a current missing from the queue (cur -1) into position
        // 0. cur is taken after the removal, so a track from before the current one lands right
        // after it too.
        val without = queue.filter { it.url != track.url }.toMutableList()
        val cur = without.indexOf(current)
        val at = (cur + 1).coerceIn(0, without.size)
        without.add(at, track)
        queue = without
        App.toast("Plays next: ${track.title}")
    }

    fun toggle() {
        if (player.isPlaying) {
            player.pause(); savePlace()
        } else {
            // Nothing loaded yet (e.g. a restored track): play it again from
            // scratch; the resume point is applied once playback starts.
            val tapped = current
            // Replays when nothing was ever loaded, or when a restored track still has a pending
            // resume point and VLC knows no length, meaning the restored track was never opened.
            if (tapped != null && (player.media == null ||
                    (resumeAt > 0 && !loading && player.length <= 0))) {
                val q = queue
                play(tapped, q.ifEmpty { listOf(tapped) })
            } else if (tapped != null) {
                player.play()
            }
        }
    }

    // ---- resume on relaunch ------------------------------------------------

    private var resumeAt = 0L
    private val placePrefs get() = App.context.getSharedPreferences("music_place", Context.MODE_PRIVATE)

    /** Remember where playback stopped — survives the view being closed. */
    fun savePlace() {
        // Nothing is saved while idle.
        val track = current ?: return
        placePrefs.edit()
            .putString("url", track.url)
            .putString("title", track.title)
            .putString("artist", track.artist)
            .putString("art", track.thumbnail)
            .putLong("seconds", track.seconds)
            .putLong("position", position)
            .apply()
    }

    /** Called when Music opens: restore the last track behind the mini player,
     *  paused, without touching audio. Tapping ▶ re-resolves the stream. */
    fun restoreLast() {
        if (current != null) return
        val saved = placePrefs
        // Without a saved place, the most recent song in history is used; with neither, the method
        // returns and the player stays idle.
        val url = saved.getString("url", null)
            ?: WebHistory.songs.items.firstOrNull()?.id ?: return
        val track = if (saved.getString("url", null) != null)
            Track(url, saved.getString("title", "") ?: "",
                saved.getString("artist", "") ?: "",
                saved.getString("art", null), saved.getLong("seconds", 0))
        else WebHistory.songs.items.first().let {
            // History entries have no duration, so length stays 0 until VLC reports it.
            Track(it.id, it.title, it.subtitle, it.image, 0)
        }
        queue = listOf(track)
        current = track
        playing = false
        loading = false
        // position only arrives with the first real time event, which never
        // comes before a tap — seed the bar and the resume point by hand.
        position = saved.getLong("position", 0)
        length = track.seconds * 1000
        // Applied by the Playing handler after toggle() plays this track again.
        resumeAt = position
    }

    fun seekTo(ms: Long) { player.time = ms }

    /** Everything after the current song, for the "Up next" sheet. */
    val upNext: List<Track> get() = queue.drop(queue.indexOf(current) + 1)

    /** Append a song to the end of the queue — or start playing it if the
     *  player is idle, so the action always does something visible. */
    fun addToQueue(track: Track) {
        if (current == null) { play(track); return }
        val rest = queue.filter { it.url != track.url }
        // The track is moved to the end; current is put back in front when it was the removed
        // duplicate or missing. E.g. [A, B, C] with B current, adding A gives [B, C, A].
        queue = if (current in rest) rest + track else listOfNotNull(current) + rest + track
        App.toast("Added to queue")
    }

    /** The mix button: play this track and follow it with its related songs. */
    fun startMix(track: Track) {
        play(track)
        App.scope.launch {
            loadSuggestions(track)
            // Appended only if the user is still on this track after the fetch; songs already
            // queued are skipped.
            if (current?.url == track.url) {
                val fresh = suggestions.filter { s -> queue.none { it.url == s.url } }
                queue = queue + fresh
            }
        }
    }

    /** Pick the next track honouring shuffle and repeat; stops when none is left. */
    fun next() {
        // Repeat mode 2 restarts the same song.
        if (repeat == 2 && current != null) {
            // Restart the same song; replay it from scratch if that fails.
            runCatching { player.stop(); player.play() }
                .onFailure { play(current!!, queue) }
            return
        }
        val idx = queue.indexOf(current)
        // Shuffle picks any other queued track, already played ones included, so repeat-all and
        // suggestions are never reached while there is a candidate.
        if (shuffle && queue.size > 1) {
            val pick = queue.filter { it != current }.randomOrNull()
            if (pick != null) { play(pick, queue); return }
        }
        val nxt = queue.getOrNull(idx + 1)
        if (nxt != null) { play(nxt, queue); return }
        // Repeat mode 1 wraps around to the first track.
        if (repeat == 1 && queue.isNotEmpty()) { play(queue.first(), queue); return }
        // Nothing left: keep going with songs youtube thinks are related.
        val fresh = suggestions.filter { t -> queue.none { it.url == t.url } }
        val pick = fresh.firstOrNull()
        // The new suggestions are appended to the queue, so later EndReached events keep walking
        // through them.
        if (pick != null) { play(pick, queue + fresh); return }
        // current is kept, so the mini player still shows the last song.
        playing = false
    }

    fun previous() {
        val idx = queue.indexOf(current)
        // More than 3 s into the song, or at the first or an unqueued track, it restarts the song;
        // e.g. at 2500 ms with idx 2 it plays queue[1].
        if (position > 3000 || idx <= 0) seekTo(0) else play(queue[idx - 1], queue)
    }

    fun stop() {
        // Saved before current is cleared, since savePlace does nothing once current is null.
        savePlace()
        player.stop(); current = null; playing = false; MusicService.update()
    }

    /** The app left the foreground: pause, but keep the track and its place
     *  so the mini player and the next open pick up where they were. Does not
     *  touch the queue. */
    fun pauseForLeaving() {
        if (player.isPlaying) player.pause()
        savePlace()
        MusicService.update()
    }

    /** A video is about to take the speakers — it shares one VLC engine with
     *  the mini player, so pause the music. Tap ▶ again to resume. */
    fun pauseForVideo() {
        // Checks the playing flag, which is kept in step by Playing and Paused events.
        if (playing) player.pause()
    }

}

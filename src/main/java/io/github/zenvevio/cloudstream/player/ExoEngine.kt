/*
 * Wraps a media3 ExoPlayer behind the PlaybackEngine interface and turns player events into
 * listener calls. open or addSubtitle funnels into openSource, which sets track limits, data
 * sources, DRM and merged audio files, then prepares and starts playback. Player events update the
 * shared opening and ended flags and the position ticker. Volume, leveling, zoom and subtitle
 * style are applied again whenever the audio session, request or view changes. Track ids the
 * caller sees are built from the player's current track groups and are decoded again when one is
 * selected.
 */
package io.github.zenvevio.cloudstream.player

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.media.audiofx.LoudnessEnhancer
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.text.Layout
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.Tracks
import androidx.media3.common.VideoSize
import androidx.media3.common.text.Cue
import androidx.media3.common.text.CueGroup
import androidx.media3.common.util.Util
import androidx.media3.datasource.HttpDataSource
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.okhttp.OkHttpDataSource
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.drm.DefaultDrmSessionManager
import androidx.media3.exoplayer.drm.FrameworkMediaDrm
import androidx.media3.exoplayer.drm.HttpMediaDrmCallback
import androidx.media3.exoplayer.drm.LocalMediaDrmCallback
import androidx.media3.exoplayer.drm.MediaDrmCallback
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.exoplayer.source.MergingMediaSource
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.CaptionStyleCompat
import androidx.media3.ui.PlayerView
import androidx.media3.ui.SubtitleView
import com.elvarex.cloudstream3.app
import io.github.zenvevio.cloudstream.Memory
import io.github.zenvevio.cloudstream.Settings
import java.util.Locale

/**
 * ExoPlayer (media3) playback engine.
 *
 *   - FFmpeg audio decoding through [WithFfmpegAudio], with decoder fallback.
 *   - Separate audio files are merged into the main source as extra tracks.
 *   - Subtitles are drawn by a styled overlay.
 */
class ExoEngine(context: Context) : PlaybackEngine {

    override val kind: EngineKind get() = EngineKind.EXO

    /**
     * Every callback is sent through this nullable reference; release clears it first, so teardown
     * sends no further events.
     */
    override var listener: PlaybackEngine.Listener? = null
    override fun setDelays(audioMs: Long, subtitleMs: Long) { /* no support — no-op */ }

    /**
     * The ticker and its cancellation both run on the main looper.
     */
    private val main = Handler(Looper.getMainLooper())
    private val appContext = context.applicationContext
    private val player: ExoPlayer
    private var playerView: PlayerView? = null
    /**
     * The request last passed to openSource. addSubtitle rebuilds from it, and attach reads its
     * zoom from it.
     */
    private var request: OpenRequest? = null
    /**
     * Set to true by openSource and cleared on STATE_READY or on a player error.
     */
    private var openingNow = false

    override val opening: Boolean get() = openingNow

    override val view: View? get() = playerView

    // Set once playback has actually started.
    private var startedOnce = false
    /**
     * Set on STATE_ENDED and reset by every openSource, so a rebuilt source does not still count
     * as ended.
     */
    private var ended = false

    /** Audio gain above 100% goes through [loudness]; up to 100% through the player volume. */
    private var loudness: LoudnessEnhancer? = null

    /**
     * The audio session the current enhancer is bound to. A different session means the enhancer
     * must be rebuilt.
     */
    private var loudnessSession = 0

    // Leveling re-attaches whenever the audio session or the leveling settings
    // change. The live instance is only handled by `AudioLeveling`.
    private var leveling: Any? = null
    /**
     * The "session|strength" string of the attached leveling. It stays null until an attach
     * succeeds, so a failed attach is tried again on the next call.
     */
    private var levelingKey: String? = null

    /**
     * Sends the position every 500 ms while the player is playing and stops posting itself once
     * playing stops; not once it buffers, when a last tick would end the controller's buffering state.
     */
    private val ticker = object : Runnable {
        override fun run() {
            if (player.playbackState != Player.STATE_BUFFERING) listener?.onTime(player.currentPosition)
            if (player.isPlaying) main.postDelayed(this, 500)
        }
    }

    /**
     * Any pending ticker is removed before posting, so repeated play events never start two loops.
     */
    private fun tick() { main.removeCallbacks(ticker); main.post(ticker) }

    init {
        // Buffer sizes come from the settings; the byte target is capped by the heap.
        val cap = (Runtime.getRuntime().maxMemory() / (1024 * 1024)).toInt()
        // For example, a 512 MB heap gives cap 512 and a limit of 170 MB. A 64 MB heap gives cap/3
        // = 21, which is raised to the 32 MB floor.
        val targetMb = (Settings.bufferMemoryMb.takeIf { it > 0 } ?: Memory.bufferMb).coerceAtMost(maxOf(cap / 3, 32))
        // A 10 s setting gives 10000 ms, which is raised to 15000. Because of this floor, minMs
        // below always ends up 15000.
        val maxMs = maxOf(Settings.bufferAheadSec * 1000, 15_000)
        val minMs = minOf(15_000, maxMs)
        // The start threshold is clamped to 0.5 s up to minMs. The rebuffer threshold that follows
        // is at least 2 s.
        val startMs = Settings.startBufferMs.coerceIn(500, minMs)
        // With time not prioritized over size, loading stops once the byte target is reached, even
        // before minMs of media is buffered.
        val loadControl = DefaultLoadControl.Builder()
            .setBufferDurationsMs(minMs, maxMs, startMs, maxOf(startMs, 2_000))
            .setTargetBufferBytes(targetMb * 1024 * 1024)
            .setPrioritizeTimeOverSizeThresholds(false)
            .build()

        // Decoder fallback lets the player try another decoder when the first one fails to
        // initialise.
        val renderers = WithFfmpegAudio(appContext).setEnableDecoderFallback(true)

        player = ExoPlayer.Builder(appContext, renderers)
            .setLoadControl(loadControl)
            .build()

        player.addListener(object : Player.Listener {
            override fun onCues(cueGroup: CueGroup) {
                // Cues go to the styled overlay only after createView has made it; before that
                // they are dropped.
                styledSubs?.setCues(styled(cueGroup.cues))
            }

            override fun onTracksChanged(tracks: Tracks) {
                // A subtitle merged in mid-stream is selected once its track shows up.
                onTracksChangedNow()
            }

            override fun onPlaybackStateChanged(state: Int) {
                when (state) {
                    Player.STATE_BUFFERING -> listener?.onBuffering(true)
                    Player.STATE_READY -> {
                        openingNow = false
                        listener?.onBuffering(false)
                        val dur = player.duration
                        // Length is reported only when it is known and positive, so live streams
                        // with an unset duration send no length.
                        if (dur != C.TIME_UNSET && dur > 0) listener?.onLength(dur)
                    }
                    Player.STATE_ENDED -> { ended = true; listener?.onEnded() }
                    else -> Unit
                }
            }

            override fun onIsPlayingChanged(isPlaying: Boolean) {
                if (isPlaying) {
                    startedOnce = true
                    listener?.onPlaying(); tick()
                } else if (player.playbackState == Player.STATE_READY) {
                    // Pausing is reported only in STATE_READY, so a stop caused by buffering or
                    // ending is not reported as a pause.
                    listener?.onPaused()
                }
            }

            override fun onPlayerError(error: PlaybackException) {
                openingNow = false
                Log.w("player", "ExoPlayer: ${error.errorCodeName}: ${error.message}", error)
                // The HTTP status, if an HTTP response caused the error.
                val httpCode = generateSequence(error.cause) { it.cause }
                    .filterIsInstance<HttpDataSource.InvalidResponseCodeException>()
                    .firstOrNull()?.responseCode
                // For example, "ERROR_CODE_IO_BAD_HTTP_STATUS: … (HTTP 403)". The suffix appears
                // only when an InvalidResponseCodeException is somewhere in the cause chain.
                listener?.onError("${error.errorCodeName}: ${error.message}" + (httpCode?.let { " (HTTP $it)" } ?: ""))
            }

            override fun onVideoSizeChanged(videoSize: VideoSize) {
                if (videoSize.width > 0 && videoSize.height > 0) {
                    // Zero sizes, which come before the first frame, are filtered out.
                    listener?.onVideoSize(videoSize.width, videoSize.height)
                }
            }

            override fun onAudioSessionIdChanged(audioSessionId: Int) {
                // A new audio session means the loudness enhancer and leveling must be attached to
                // it again.
                applyVolume()
            }
        })
    }

    // ---- data sources -------------------------------------------------------

    private fun dataSourceFactory(headers: Map<String, String>): DefaultDataSource.Factory {
        // The User-Agent header is matched case-insensitively. When it is absent, a fixed desktop
        // browser string is used.
        val ua = headers.entries.firstOrNull { it.key.equals("User-Agent", true) }?.value
            ?: "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/149.0.0.0 Safari/537.36"
        // Requests go through the app's shared OkHttp client.
        val http = OkHttpDataSource.Factory(app.baseClient)
            .setUserAgent(ua)
            .setDefaultRequestProperties(headers.filterKeys { !it.equals("User-Agent", true) })
        // DefaultDataSource serves file, content and data URIs itself and passes http(s) to the
        // OkHttp factory.
        return DefaultDataSource.Factory(appContext, http)
    }

    /**
     * Query text is cut off so "subs.vtt?token=x" still counts as VTT. Unknown extensions fall
     * back to SubRip.
     */
    private fun subtitleMime(uri: Uri): String {
        // Side-loaded subtitles need a MIME type; guess it from the extension.
        val path = (uri.lastPathSegment ?: uri.toString()).lowercase().substringBefore('?')
        return when {
            path.endsWith(".vtt") || path.endsWith(".webvtt") -> MimeTypes.TEXT_VTT
            path.endsWith(".ass") || path.endsWith(".ssa") -> MimeTypes.TEXT_SSA
            path.endsWith(".ttml") || path.endsWith(".xml") || path.endsWith(".dfxp") -> MimeTypes.APPLICATION_TTML
            else -> MimeTypes.APPLICATION_SUBRIP
        }
    }

    /**
     * Subtitles added during playback for the current source. They survive rebuilds of the same
     * source and are cleared by open when the source changes.
     */
    private val extraSubs = mutableListOf<Uri>()
    /**
     * The "sub<n>" id waiting to be selected once its track appears. onTracksChangedNow consumes
     * it, and setSubtitle drops it.
     */
    private var pendingSub: String? = null

    private fun mediaItem(r: OpenRequest): MediaItem {
        // Local files play as they are; anything else from the original URL.
        val url = if (r.url.startsWith("file:")) r.url else r.original
        // distinct keeps the first position of each URI. addSubtitle uses the same expression, so
        // its index matches the "sub$i" id built here.
        val allSubs = (r.subtitles + extraSubs).distinct()
        // Only the most recently added extra subtitle gets the default flag, so a newly added file
        // is preferred when tracks are first chosen.
        val subs = allSubs.mapIndexed { i, uri ->
            MediaItem.SubtitleConfiguration.Builder(uri)
                .setMimeType(subtitleMime(uri))
                .setId("sub$i")
                .setSelectionFlags(if (uri == extraSubs.lastOrNull()) C.SELECTION_FLAG_DEFAULT else 0)
                .build()
        }
        val b = MediaItem.Builder().setUri(url)
        // The first matching branch wins, so an HLS request is never marked as DASH. The data:
        // check looks only at the media type before the first comma.
        when {
            r.hls -> b.setMimeType(MimeTypes.APPLICATION_M3U8)
            // data: playlists show no .m3u8 — say what it is
            url.startsWith("data:", true) &&
                url.substringBefore(',').lowercase().contains("mpegurl") ->
                b.setMimeType(MimeTypes.APPLICATION_M3U8)
            r.dash -> b.setMimeType(MimeTypes.APPLICATION_MPD)
        }
        if (subs.isNotEmpty()) b.setSubtitleConfigurations(subs)
        return b.build()
    }

    // ---- PlaybackEngine -----------------------------------------------------

    override fun open(r: OpenRequest) {
        // a different source than the one open: the files from the previous
        // one must not come back as ghost tracks in the merged item.
        if (r.original != request?.original) extraSubs.clear()
        // When the original URL is the same, extraSubs are kept and merged into the rebuilt item
        // again.
        openSource(r)
    }

    private fun openSource(r: OpenRequest) {
        request = r
        ended = false
        openingNow = true
        // Live: highest supported bitrate, video capped at the display size.
        // VOD: no size limits.
        val tsp = player.trackSelectionParameters.buildUpon()
        // For example, a 1080×2400 portrait display gives a 2400×1080 limit, so a landscape stream
        // is capped correctly in either orientation.
        tsp.setForceHighestSupportedBitrate(r.live)
        if (r.live) {
            val display = Util.getCurrentDisplayModeSize(appContext)
            val longer = maxOf(display.x, display.y)
            val shorter = minOf(display.x, display.y)
            tsp.setMaxVideoSize(longer, shorter)
        } else {
            tsp.clearVideoSizeConstraints()
        }
        player.trackSelectionParameters = tsp.build()
        val dsFactory = dataSourceFactory(r.headers)
        val msFactory: MediaSource.Factory = DefaultMediaSourceFactory(dsFactory)
        // DRM is configured on the factory before createMediaSource, so the manager is in place
        // for the main item.
        r.drm?.let { drm ->
            val clearKey = drm.uuid == C.CLEARKEY_UUID
            val callback: MediaDrmCallback = if (clearKey) {
                // ClearKey: the license is a local ClearKey JSON key set.
                val json = """{"keys":[{"kty":"${drm.kty ?: "oct"}","k":"${drm.key}","kid":"${drm.kid}"}],"type":"temporary"}"""
                // The ClearKey license is answered locally from the request's key fields, and a
                // single session is used. Other schemes fetch licenses over HTTP.
                LocalMediaDrmCallback(json.toByteArray())
            } else {
                HttpMediaDrmCallback(
                    drm.licenseUrl,
                    OkHttpDataSource.Factory(app.baseClient)
                        .setDefaultRequestProperties(r.headers.filterKeys { !it.equals("User-Agent", true) })
                )
            }
            val manager = DefaultDrmSessionManager.Builder()
                // clear samples play before the keys arrive
                .setPlayClearSamplesWithoutKeys(true)
                .setMultiSession(!clearKey)
                .setKeyRequestParameters(HashMap(drm.keyRequestParameters))
                .setUuidAndExoMediaDrmProvider(drm.uuid, FrameworkMediaDrm.DEFAULT_PROVIDER)
                .build(callback)
            msFactory.setDrmSessionManagerProvider { manager }
        }
        // Each separate audio file gets its own factory built from the request headers plus its
        // own. In Map addition, the file's headers win on equal keys. A file whose source cannot
        // be built is skipped.
        var source: MediaSource = msFactory.createMediaSource(mediaItem(r))
        // Separate audio files become extra tracks on the same timeline.
        val audioSources = r.audioFiles.mapNotNull { (aUrl, aHeaders) ->
            runCatching {
                val af = DefaultMediaSourceFactory(dataSourceFactory(r.headers + aHeaders))
                val item = MediaItem.Builder().setUri(aUrl).setMimeType(MimeTypes.AUDIO_UNKNOWN).build()
                af.createMediaSource(item)
            }.getOrNull()
        }
        if (audioSources.isNotEmpty()) {
            // The true argument lets MergingMediaSource adjust period time offsets so the merged
            // sources line up on one timeline.
            source = MergingMediaSource(true, source, *audioSources.toTypedArray())
        }
        // A negative start position is treated as 0.
        player.setMediaSource(source, r.startMs.coerceAtLeast(0L))
        player.prepare()
        player.playWhenReady = true
        player.setPlaybackSpeed(r.rate)
        // volumePercent is set before applyVolume so the new request's volume is the one applied.
        // setZoom does nothing until a view is attached, and attach applies the zoom again.
        volumePercent = r.volume
        applyVolume()
        setZoom(r.zoom)
    }

    override fun play() { player.play() }

    override fun pause() { player.pause() }

    override fun seekTo(ms: Long) {
        player.seekTo(ms)
        // The target position is reported at once, so the UI does not show the old position until
        // the next tick.
        listener?.onTime(ms)
    }

    override fun setRate(rate: Float) { player.setPlaybackSpeed(rate) }

    private var volumePercent = 100

    override fun setVolume(percent: Int) {
        volumePercent = percent
        applyVolume()
    }

    /** Re-attaches leveling whenever the audio session or the settings change. */
    private fun applyLeveling() {
        // Session 0 means there is no audio session yet.
        val sessionId = player.audioSessionId.takeIf { it != 0 }
        // wanted is null when leveling is off for the request or there is no session yet. Either
        // way, the key below becomes null.
        val wanted = sessionId?.takeIf { request?.levelAudio == true }
        val key = wanted?.let { "$it|${Settings.levelStrength}" }
        // Same key means same session and strength, for example "37|2" both times, so nothing is
        // re-attached.
        if (key == levelingKey) return
        AudioLeveling.release(leveling)
        leveling = null; levelingKey = null
        // When leveling is not wanted, it stays released.
        if (sessionId == null || key == null) return
        leveling = AudioLeveling.attach(sessionId, Settings.levelStrength)
        if (leveling != null) levelingKey = key
    }

    private fun applyVolume() {
        applyLeveling()
        // Up to 100% is the player's own volume; every percent above it adds
        // 12 mB of LoudnessEnhancer gain.
        player.volume = (volumePercent / 100f).coerceAtMost(1f)
        val boostMb = (volumePercent - 100).coerceAtLeast(0) * 12
        try {
            if (boostMb == 0) {
                loudness?.setEnabled(false); return
            }
            // the loudness effect can only attach to an existing session.
            val sid = player.audioSessionId.takeIf { it != C.AUDIO_SESSION_ID_UNSET } ?: return
            // An enhancer bound to an old session is released before a new one is created for the
            // current session.
            if (loudness != null && loudnessSession != sid) {
                loudness?.release(); loudness = null
            }
            val fx = loudness ?: LoudnessEnhancer(sid).also {
                loudness = it; loudnessSession = sid
            }
            fx.setTargetGain(boostMb)
            fx.setEnabled(true)
        } catch (_: Throwable) { /* effects unsupported on this device */ }
    }

    override fun setZoom(z: Zoom) {
        val pv = playerView ?: return
        // FILL crops to cover the view and STRETCH distorts to fill it. Every other value keeps
        // the aspect ratio.
        pv.resizeMode = when (z) {
            Zoom.FILL -> AspectRatioFrameLayout.RESIZE_MODE_ZOOM
            Zoom.STRETCH -> AspectRatioFrameLayout.RESIZE_MODE_FILL
            else -> AspectRatioFrameLayout.RESIZE_MODE_FIT
        }
    }

    // Exo reports tracks per renderer group; we flatten to (group,index) pairs
    // and encode that back to a single stable id the core can toggle with.

    private fun tracksOf(type: Int): List<Pair<Tracks.Group, Int>> =
        player.currentTracks.groups
            .filter { it.type == type }
            .flatMap { group ->
                (0 until group.length)
                    .filter { group.isTrackSupported(it) }
                    .map { group to it }
            }

    /**
     * For example, track 2 in group 3 gives id 3002, which select decodes as 3002/1000 = 3 and
     * 3002%1000 = 2. This works while a group has fewer than 1000 tracks.
     */
    private fun idOf(group: Tracks.Group, index: Int): Int {
        val groups = player.currentTracks.groups
        return groups.indexOf(group) * 1000 + index
    }

    private fun nameOf(g: Tracks.Group, i: Int, n: Int): String {
        val f = g.getTrackFormat(i)
        // Undetermined languages are ignored. Other tags become display names in the device
        // locale, such as "German" for "de".
        val language = f.language?.takeIf { it != C.LANGUAGE_UNDETERMINED }
            ?.let { Locale.forLanguageTag(it).displayLanguage }
        // A label that already names its language makes the language name
        // beside it redundant. Drop the one that adds nothing.
        val lang = language?.takeIf { f.label?.contains(it) != true }
        // Mono and stereo add nothing. 6 and 8 channels read as 5.1 and 7.1, and other counts
        // above 2 as "<n> ch".
        val ch = f.channelCount.takeIf { it > 2 }?.let {
            when (it) { 6 -> "5.1"; 8 -> "7.1"; else -> "$it ch" }
        }
        // If label, language and channels are all missing, the joined string is empty and "Track
        // n" is used, with n counting from 1.
        return listOfNotNull(f.label, lang, ch)
            .joinToString(" · ").ifBlank { "Track $n" }
    }

    override fun audioTracks(): List<TrackInfo> =
        tracksOf(C.TRACK_TYPE_AUDIO).mapIndexed { i, (g, idx) -> TrackInfo(idOf(g, idx), nameOf(g, idx, i + 1)) }

    override fun audioTrack(): Int {
        for ((g, idx) in tracksOf(C.TRACK_TYPE_AUDIO)) if (g.isTrackSelected(idx)) return idOf(g, idx)
        // -1 means no supported audio track is currently selected.
        return -1
    }

    override fun setAudio(id: Int) = select(C.TRACK_TYPE_AUDIO, id)

    override fun subtitleTracks(): List<TrackInfo> {
        val list = tracksOf(C.TRACK_TYPE_TEXT)
            .mapIndexed { i, (g, idx) -> TrackInfo(idOf(g, idx), nameOf(g, idx, i + 1)) }
        // "Off" always comes first with id -1, which select treats as disabling the type.
        return listOf(TrackInfo(-1, "Off")) + list
    }

    override fun subtitleTrack(): Int {
        // A disabled text type reports -1 even when a track still shows as selected.
        if (C.TRACK_TYPE_TEXT in player.trackSelectionParameters.disabledTrackTypes) return -1
        for ((g, idx) in tracksOf(C.TRACK_TYPE_TEXT)) if (g.isTrackSelected(idx)) return idOf(g, idx)
        return -1
    }

    override fun setSubtitle(id: Int) {
        // A manual choice cancels a pending selection from addSubtitle, so a later track change
        // does not override it.
        pendingSub = null
        select(C.TRACK_TYPE_TEXT, id)
    }

    private fun select(type: Int, id: Int) {
        var params = player.trackSelectionParameters.buildUpon()
        if (id < 0) {
            // Only the type is disabled. Existing overrides stay and apply again once the type is
            // enabled.
            params = params.setTrackTypeDisabled(type, true)
            player.trackSelectionParameters = params.build()
            return
        }
        // An id whose group is not in the current groups changes nothing.
        val g = player.currentTracks.groups.getOrNull(id / 1000) ?: return
        player.trackSelectionParameters = params
            .setTrackTypeDisabled(type, false)
            .setOverrideForType(TrackSelectionOverride(g.mediaTrackGroup, id % 1000))
            .build()
    }

    /**
     * Media3 has no API to append a subtitle to a playing item. So: rebuild the
     * source from the same request with the new subtitle merged in, at the
     * current position, and select it once its track shows up.
     */
    override fun addSubtitle(uri: Uri) {
        val r = request ?: return
        // clear any forced text track so the new one can be picked
        player.trackSelectionParameters = player.trackSelectionParameters.buildUpon()
            .clearOverridesOfType(C.TRACK_TYPE_TEXT)
            .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, false)
            .build()
        // When the URI is already merged, it is selected directly with no rebuild. For example,
        // with two request subtitles the first added one is "sub2".
        if (uri in extraSubs) {
            pendingSub = "sub${(r.subtitles + extraSubs).distinct().indexOf(uri)}"
            onTracksChangedNow()   // already merged: just select it
            return
        }
        extraSubs.add(uri)
        pendingSub = "sub${(r.subtitles + extraSubs).distinct().indexOf(uri)}"
        val pos = player.currentPosition
        val wasPlaying = player.playWhenReady
        // The source is rebuilt at the current position. openSource sets playWhenReady to true, so
        // the earlier value is restored afterwards.
        openSource(r.copy(startMs = pos, rate = player.playbackParameters.speed, volume = volumePercent))
        player.playWhenReady = wasPlaying
    }

    private fun onTracksChangedNow() {
        // by the "sub<n>" id given in mediaItem
        val want = pendingSub ?: return
        for ((g, idx) in tracksOf(C.TRACK_TYPE_TEXT)) {
            // Only the text after the last colon is compared, so a prefixed track id such as
            // "…:sub2" still matches the bare id. When no track matches, the pending id is kept
            // for the next track change.
            if (g.getTrackFormat(idx).id?.substringAfterLast(':') == want) {
                pendingSub = null
                select(C.TRACK_TYPE_TEXT, idOf(g, idx))
                return
            }
        }
    }

    /**
     * True only after STATE_ENDED for the source that is currently open.
     */
    override fun reallyEnded() = ended

    // ---- view host ----------------------------------------------------------

    override fun createView(context: Context): View {
        return PlayerView(context).apply {
            // Controls are hidden; playback is driven only through this engine's methods.
            useController = false
            // Black shutter; the last frame is kept across player resets.
            setShutterBackgroundColor(Color.BLACK)
            setKeepContentOnPlayerReset(true)
            // The built-in subtitle view stays hidden; cues go to a styled
            // overlay instead.
            subtitleView?.visibility = View.GONE
            val overlay = SubtitleView(context)
            overlayFrameLayout?.addView(overlay, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
            // restyle runs after the overlay is set, so the first cues already use the current
            // look.
            styledSubs = overlay
        }.also { restyle() }
    }

    private var styledSubs: SubtitleView? = null
    private var look = SubtitleStyle.current()

    /** Re-applies the current subtitle style. */
    fun restyle() {
        // The look is refreshed even when no overlay exists yet, so styled uses the current
        // alignment.
        look = SubtitleStyle.current()
        val overlay = styledSubs ?: return
        val edgeType = when (look.edge) {
            "NONE" -> CaptionStyleCompat.EDGE_TYPE_NONE
            "SHADOW" -> CaptionStyleCompat.EDGE_TYPE_DROP_SHADOW
            else -> CaptionStyleCompat.EDGE_TYPE_OUTLINE
        }
        val family = when (look.font) {
            "MONO" -> "monospace"
            "SERIF" -> "serif"
            "CONDENSED" -> "sans-serif-condensed"
            else -> "sans-serif"
        }
        // Infix shl binds more loosely than arithmetic, so 50% gives 255*50/100 = 127, and 127 shl
        // 24 gives 0x7F000000.
        val bgAlpha = 255 * look.backgroundOpacity.coerceIn(0, 100) / 100 shl 24
        // Text and outline colours are forced opaque. A drop shadow is always black, whatever the
        // outline colour.
        overlay.setStyle(
            CaptionStyleCompat(
                SubtitleStyle.rgb(look.color) or 0xFF000000.toInt(),
                if (look.background) bgAlpha or SubtitleStyle.rgb(look.backgroundColor) else Color.TRANSPARENT,
                Color.TRANSPARENT, edgeType,
                if (edgeType == CaptionStyleCompat.EDGE_TYPE_DROP_SHADOW) Color.BLACK
                else 0xFF000000.toInt() or SubtitleStyle.rgb(look.outlineColor),
                Typeface.create(family, if (look.bold) Typeface.BOLD else Typeface.NORMAL)
            )
        )
        // Sizes embedded in the subtitle file are ignored, so the look's size applies to every
        // cue.
        overlay.setApplyEmbeddedFontSizes(false)
        // the Settings multiplier scales the text size of the whole look
        overlay.setFractionalTextSize(SubtitleStyle.exoTextSize(look.size) * Settings.textScale.coerceIn(0.8f, 1.5f))
        overlay.setBottomPaddingFraction(SubtitleStyle.exoBottom(look.height))
        // The cues on screen are redrawn right away, so a style change shows without waiting for
        // the next cue.
        overlay.setCues(styled(player.currentCues.cues))
    }

    /** Applies the horizontal alignment per cue (image cues excluded). */
    private fun styled(cues: List<Cue>): List<Cue> {
        // Any alignment other than LEFT or RIGHT returns the cues unchanged.
        val align = when (look.align) {
            "LEFT" -> Layout.Alignment.ALIGN_NORMAL
            "RIGHT" -> Layout.Alignment.ALIGN_OPPOSITE
            else -> return cues
        }
        return cues.map { cue ->
            if (cue.bitmap != null) cue
            else cue.buildUpon().setTextAlignment(align).build()
        }
    }

    override fun attach(view: View, hdr: Boolean) {
        val pv = view as? PlayerView ?: return
        // A different view that was showing this player is unhooked, so the player renders into
        // only one view at a time.
        playerView?.takeIf { it !== pv }?.player = null
        playerView = pv
        pv.player = player
        // Zoom is applied again here because setZoom does nothing while no view is attached.
        request?.zoom?.let(::setZoom)
    }

    override fun detach(view: View) {
        // A view that is not the current one is ignored, so detaching a stale view leaves the
        // active one attached.
        if (view === playerView) { playerView?.player = null; playerView = null }
    }

    override fun release() {
        listener = null
        // Pending ticker posts are removed before the player is released, so no tick reads a
        // released player.
        main.removeCallbacksAndMessages(null)
        playerView?.player = null
        playerView = null
        // The enhancer is released inside runCatching, so a failure there cannot stop the player
        // from being released.
        runCatching { loudness?.release() }
        AudioLeveling.release(leveling); leveling = null
        player.release()
    }
}

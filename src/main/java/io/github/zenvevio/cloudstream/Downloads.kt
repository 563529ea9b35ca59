/*
 * Keeps a process-wide registry of downloads keyed by a hash of API name and data, backed by a
 * JSON state file and watched by change listeners. Reads first call ensureLoaded, which fills the
 * map once from disk. Changes go through update, or through a direct map write followed by save
 * and changed, and control calls end with schedule. The query helpers let a local server stream an
 * unfinished download by reporting how many contiguous bytes from a position are already on disk.
 */
package io.github.zenvevio.cloudstream

import android.os.Environment
import com.elvarex.cloudstream3.LoadResponse
import com.elvarex.cloudstream3.MainAPI
import com.elvarex.cloudstream3.SubtitleFile
import com.elvarex.cloudstream3.app
import com.elvarex.cloudstream3.utils.ExtractorLink
import com.elvarex.cloudstream3.utils.ExtractorLinkType
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.RandomAccessFile
import java.security.MessageDigest
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlin.coroutines.coroutineContext
import kotlin.io.copyTo
import kotlin.io.readBytes
import kotlin.io.use
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Request
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONObject

object Downloads {

    /**
     * starts has one more entry than there are pieces; an 800-byte init with pieces of 1000 and
     * 1200 bytes gives [800, 1800, 3000].
     */
    private class Joined(val file: File, val initLength: Int, val starts: LongArray)

    /**
     * Lifecycle of a download. Progress treats DONE as complete whatever the counters say, and
     * secondsLeft gives an estimate only while RUNNING.
     */
    enum class State { QUEUED, RUNNING, PAUSED, DONE, FAILED }

    /**
     * Time of the last state-file write, used by save to skip non-forced writes within 2 seconds.
     */
    @Volatile private var lastSave = 0L
    /**
     * Set once the state file has been read, even if reading it failed.
     */
    @Volatile private var loaded = false
    internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Holds items of every profile, because the id does not include the profile; the public
     * queries filter by profile where needed.
     */
    internal val items = ConcurrentHashMap<String, Item>()
    /**
     * Running transfer jobs by item id, which pause and delete cancel.
     */
    internal val jobs = ConcurrentHashMap<String, Job>()
    private val listeners = CopyOnWriteArrayList<() -> Unit>()
    /**
     * Keyed by download id. When an entry exists, piece i spans starts[i] up to starts[i+1], so
     * starts holds one more offset than there are pieces.
     */
    private val joined = ConcurrentHashMap<String, Joined>()
    private val hlsSaved = ConcurrentHashMap<String, String>()
    private val hlsKeys = ConcurrentHashMap<String, ByteArray>()

    /** Segment size for multi-connection segment downloads (and their resume bookkeeping). */
    internal val CHUNK: Long
        get() = System.getProperty("cs.download.chunk")?.toLongOrNull() ?: (4L shl 20)

    // Scaled to CHUNK: two chunks
    private val MIN_SPLIT get() = CHUNK * 2

    /**
     * Read in ensureLoaded and replaced through a temporary file in save.
     */
    private val stateFile get() = File(App.context.filesDir, "downloads.json")

    /** Downloads folder: `Movies/Stream Goat` in the app's external files dir, else `downloads` in its files dir. */
    fun folder(): File {
        // getExternalFilesDir returns null when external storage is unavailable, which selects the
        // internal fallback.
        val movies = App.context.getExternalFilesDir(Environment.DIRECTORY_MOVIES)
        return if (movies != null) File(movies, "Stream Goat")
        else File(App.context.filesDir, "downloads")
    }

    // ---- observation ----

    fun onChange(listener: () -> Unit): () -> Unit {
        // The returned lambda unsubscribes this same listener instance.
        listeners.add(listener)
        return { listeners.remove(listener) }
    }

    private fun changed() {
        // Each listener is wrapped so one that throws does not stop the rest from being notified.
        for (listener in listeners) runCatching { listener() }
    }

    /** Forces immediate listener notify without mutating storage. */
    fun refresh() = changed()

    /** All downloads of the current profile. */
    fun all(): List<Item> {
        ensureLoaded()
        // Newest first by created, limited to the current profile.
        return items.values
            .filter { it.profile == Profiles.current.id }
            .sortedByDescending { it.created }
    }

    /** Work that still needs the scheduler's attention (queued or transferring). */
    fun active(): List<Item> {
        ensureLoaded()
        // Not filtered by profile: the scheduler sees queued and running work of all profiles.
        return items.values.filter { it.state == State.RUNNING || it.state == State.QUEUED }
    }

    /** Download of ([apiName], [data]) for the current profile, or null. */
    operator fun get(apiName: String, data: String): Item? {
        ensureLoaded()
        val item = items[id(apiName, data)] ?: return null
        // An item stored under this id for another profile reads as absent.
        return item.takeIf { it.profile == Profiles.current.id }
    }

    /** Where the finished file is on disk, or null (absent, or still transferring). */
    fun localFile(apiName: String, data: String): File? =
        get(apiName, data)?.takeIf { it.state == State.DONE }
            ?.file?.let(::File)?.takeIf { it.isFile }

    /** Some fraction has landed on disk and a local server could already stream it. */
    fun canPlayEarly(i: Item): Boolean =
        i.state != State.DONE && i.source != null && i.file != null &&
            if (i.hls) i.segmentsDone > 0 else i.total > 0 && i.bytes > 0

    /** The in-progress [Item] if it can already be streamed, otherwise null. */
    fun playableEarly(apiName: String, data: String): Item? =
        get(apiName, data)?.takeIf(::canPlayEarly)

    /**
     * Unlike get, this lookup ignores the profile.
     */
    internal fun byId(id: String): Item? {
        ensureLoaded()
        return items[id]
    }

    /**
     * File to serve for download [id] and how many bytes from [pos] on are already on disk there.
     * Unfinished downloads are served from the `.part` file; null when the download is unknown.
     */
    internal fun saved(id: String, pos: Long): Pair<File, Long>? {
        val item = byId(id) ?: return null
        val file = item.file?.let(::File) ?: return null
        val part = File(file.path + ".part")
        // The `.part` file is served while the item is unfinished and either the final file is
        // missing or a `.part` is still present.
        if (item.state != State.DONE && (!file.isFile || part.exists())) {
            // The transfer has not created the part file yet, so nothing is available.
            if (!part.isFile) return part to 0L
            // Contiguous run of finished chunks starting at the chunk that holds [pos].
            if (item.chunks > 0 && item.chunksDone.length == item.chunks) {
                // Example with CHUNK = 4 MiB, total = 14 MiB, chunksDone = "1101" and pos = 5 MiB:
                // i starts at 1, which is done, so end = 8 MiB; chunk 2 is '0', so the loop stops
                // and 3 MiB is reported. If the chunk holding pos is unfinished, end stays at pos
                // and 0 is returned.
                var end = pos
                var i = (pos / CHUNK).toInt()
                while (i < item.chunks && item.chunksDone[i] == '1') {
                    end = minOf(item.total, (i + 1L) * CHUNK); i++
                }
                return part to (end - pos).coerceAtLeast(0)
            }
            // Single-stream transfer: the bytes available are capped by both the recorded progress
            // and the real size of the part file.
            return part to (minOf(item.bytes, part.length()) - pos).coerceAtLeast(0)
        }
        return file to (file.length() - pos).coerceAtLeast(0)
    }

    /**
     * True when [pos] lies less than 32 MiB ahead of the write head of a running
     * single-stream download.
     */
    internal fun nearlyThere(id: String, pos: Long): Boolean {
        val item = byId(id) ?: return false
        // Only single-stream downloads qualify (chunks == 0), and pos must be at or past the write
        // head but within 32 MiB of it.
        return item.state == State.RUNNING && item.chunks == 0 &&
            pos >= item.bytes && pos - item.bytes < 32L shl 20
    }

    /** Key for ([apiName], [data]): the first 10 bytes of its SHA-1, in hex. */
    fun id(apiName: String, data: String): String =
        MessageDigest.getInstance("SHA-1")
            .digest("$apiName\n$data".toByteArray())
            .take(10)
            .joinToString("") { "%02x".format(it) }

    // ---- persistence ----

    private fun ensureLoaded() {
        if (loaded) return
        // Double-checked locking: the volatile flag skips the lock once loading has finished.
        synchronized(this) {
            if (loaded) return
            // A missing or malformed file is swallowed, and rows parsed before the error stay in
            // the map.
            runCatching {
                val arr = JSONArray(stateFile.readText())
                for (i in 0 until arr.length()) {
                    val item = fromJson(arr.getJSONObject(i))
                    items[item.id] = item
                }
            }
            loaded = true
        }
    }

    /** Writes the state file; unless [force], at most once every 2 seconds. */
    @Synchronized
    internal fun save(force: Boolean = true) {
        val now = System.currentTimeMillis()
        // Callers that pass force = false (update with persist = false) get at most one write per
        // 2 seconds, and changes in between are only written by a later save.
        if (!force && now - lastSave < 2000L) return
        lastSave = now
        val arr = JSONArray().apply {
            // Rows are written oldest first by created.
            for (item in items.values.sortedBy { it.created }) put(item.toJson())
        }
        stateFile.parentFile?.mkdirs()
        // The JSON is written whole to a `.tmp` sibling and then renamed over the state file.
        val tmp = File(stateFile.path + ".tmp")
        tmp.writeText(arr.toString())
        tmp.renameTo(stateFile)
    }

    /** Apply [f] to one item (if present), persist, and notify. Used by the transfer coroutines. */
    internal fun update(id: String, persist: Boolean = true, f: (Item) -> Item): Item? {
        // computeIfPresent applies f atomically for this key. A missing id returns null without
        // saving or notifying.
        val item = items.computeIfPresent(id) { _, old -> f(old) } ?: return null
        save(persist)
        changed()
        return item
    }

    // ---- control (called from the UI and from the service) ----

    /** App start: requeue anything that was mid transfer when the process died, then kick the scheduler. */
    fun init() {
        // Loading must come first so the RUNNING rows from the last process are in the map.
        ensureLoaded()
        // A RUNNING row at startup means the process died mid transfer: requeue it.
        for (item in items.values.filter { it.state == State.RUNNING })
            // The requeue is written straight to the map with no save here, so it reaches disk
            // with the next save.
            items[item.id] = item.copy(state = State.QUEUED)
        schedule()
    }

    /**
     * Start downloading [playable] (a specific episode of [response]), or resume the existing
     * download if it failed or was paused.
     */
    fun start(api: MainAPI, response: LoadResponse, playable: Playable, choice: Choice? = null): Item {
        ensureLoaded()
        val id = id(api.name, playable.data)
        // Since the id ignores the profile, an existing row is returned as is, and only FAILED or
        // PAUSED rows are resumed.
        items[id]?.let {
            if (it.state == State.FAILED || it.state == State.PAUSED) resume(id)
            return items[id]!!
        }
        val item = Item(
            id = id,
            profile = Profiles.current.id,
            apiName = api.name,
            url = response.url,
            title = response.name,
            poster = response.posterUrl,
            type = response.type.name,
            data = playable.data,
            // The playable's label is only stored when the response has more than one playable.
            label = if (Engine.playables(response).size > 1) playable.label else null,
            season = playable.season,
            episode = playable.episode,
            episodeName = playable.name,
            prefName = choice?.name, prefSource = choice?.source,
            maxHeight = choice?.maxHeight ?: 0,
        )
        // Order: store, persist, notify listeners, then let the scheduler pick the item up as
        // QUEUED.
        items[id] = item
        save()
        changed()
        schedule()
        return item
    }

    fun pause(id: String) {
        // The job is cancelled before the state changes. DONE items keep their state, and speed is
        // zeroed for the rest.
        jobs.remove(id)?.cancel()
        update(id) { if (it.state == State.DONE) it else it.copy(state = State.PAUSED, speed = 0L) }
        schedule()
    }

    fun resume(id: String) {
        // Clearing error, retried and tries gives a requeued item a fresh retry count.
        update(id) {
            if (it.state == State.DONE) it
            else it.copy(state = State.QUEUED, error = null, retried = false, tries = 0)
        }
        schedule()
    }

    fun delete(id: String) {
        jobs.remove(id)?.cancel()
        // An unknown id returns right after cancelling its job, so nothing is saved or notified.
        val item = items.remove(id) ?: return
        item.file?.let {
            File(it).delete()
            // Besides the output file, the `.part`, `.parts` directory, `.audio.part` and `.mux`
            // working files at the same path are removed.
            File(it + ".part").delete()
            File(it + ".parts").deleteRecursively()
            File(it + ".audio.part").delete()
            File(it + ".mux").delete()
        }
        item.audioFile?.let { File(it).delete() }
        item.subtitles.forEach { File(it).delete() }
        // The show's metadata is dropped only when no other download of the same (api, url) remains.
        if (items.values.none { it.apiName == item.apiName && it.url == item.url })
            DownloadMeta.forget(item.apiName, item.url)
        save()
        changed()
        schedule()
    }

    /*
     * Tracks download items in a shared map keyed by id and runs them on an IO coroutine scope, never
     * more at once than the parallel limit allows. schedule marks queued items RUNNING, records a job
     * for each, and launches run. run resolves the source, prepares the folder and hands the item to
     * the HLS or the direct path. After a direct download, a separate audio track is fetched and muxed
     * in through withAudio and finish. schedule is synchronized; items and jobs are concurrent maps
     * that the download coroutines also touch. audioFor picks the audio rendition from an HLS master
     * playlist.
     */
    /**
     * Starts queued items up to the parallel download limit.
     */
    @Synchronized
    internal fun schedule() {
        // Count only RUNNING items that still have an active job behind them.
        val running = items.values.count { it.state == State.RUNNING && jobs[it.id]?.isActive == true }
        // Example: a limit of 3 with 1 running gives 2 new starts. Clamping at zero keeps take
        // from getting a negative count when the setting drops below the number already running.
        val limit = (Settings.parallelDownloads - running).coerceAtLeast(0)
        val startable = items.values
            .filter { it.state == State.QUEUED }
            .sortedBy { it.created }
            .take(limit)
        for (item in startable) {
            // The item is marked RUNNING before its job is launched, so it no longer matches the
            // QUEUED filter.
            items[item.id] = item.copy(state = State.RUNNING)
            jobs[item.id] = scope.launch { runDownload(item) }
        }
        if (startable.isNotEmpty()) {
            save()
            changed()
        }
    }

    internal suspend fun run(id: String) {
        var item = items[id] ?: return
        if (item.source == null) item = resolve(item)

        val folder = folder()
        folder.mkdirs()
        if (!folder.isDirectory) {
            throw IOException("Can't write to ${folder.path}")
        }
        // HLS downloads return here, so the separate audio step only follows direct downloads.
        if (item.hls) return hls(item)
        direct(item)

        // A separate audio track is muxed in once the video is done.
        items[id]?.takeIf { it.audio != null }?.let { withAudio(it) }
    }

    /**
     * Downloads the separate audio track beside the video (reusing one that is already
     * complete) and hands both to [finish].
     */
    private suspend fun withAudio(item: Item) {
        val video = item.file?.let(::File) ?: return
        val audioUrl = item.audio ?: return
        // Example: "…/a.webm?sig=1" gives "webm". A URL with no dot, or a suffix outside 2 to 4
        // characters, falls back to "m4a".
        val ext = audioUrl.substringBefore('?').substringAfterLast('.', "m4a")
            .lowercase().takeIf { it.length in 2..4 } ?: "m4a"
        val audio = File("${video.path}.audio.$ext")
        // An audio file that already exists and isn't empty is reused. A new download goes to a
        // .part file first, so a partial file is never taken as complete.
        if (!audio.isFile || audio.length() == 0L) {
            val tmp = File("${audio.path}.part")
            get(audioUrl, item.headers).use { response ->
                if (!response.isSuccessful) throw IOException("HTTP ${response.code} for the audio")
                tmp.outputStream().use { out -> response.body.byteStream().copyTo(out, bufferSize = 256 * 1024) }
            }
            if (!tmp.renameTo(audio)) throw IOException("Can't save the audio")
        }
        finish(item, video, audio)
    }

    /**
     * Muxes the audio into the video in place. If muxing fails, the audio is kept
     * beside the video under a matching name. Returns whether the mux succeeded.
     */
    private fun finish(item: Item, video: File, audio: File?): Boolean {
        val target = File("${video.path}.mux")
        if (Remux.mux(video, audio, target)) {
            // The original video is deleted first so the muxed file can take its name. If either
            // step fails, the item is left with an exception.
            if (!video.delete() || !target.renameTo(video)) {
                throw IOException("Can't move the finished file to ${video.path}")
            }
            audio?.delete()
            update(item.id) { it.copy(total = video.length(), bytes = video.length()) }
            return true
        }
        if (audio != null) {
            // Keep the audio beside the video, under the video's name and the audio's extension.
            val pair = File(video.parentFile, "${video.nameWithoutExtension}.audio.${audio.extension.ifBlank { "m4a" }}")
            if (audio.path != pair.path) {
                pair.delete()
                audio.renameTo(pair)
            }
            update(item.id) { it.copy(file = pair.path) }
        }
        return false
    }

    /**
     * Picks the audio playlist of the variant being downloaded from an HLS master
     * playlist: among the `TYPE=AUDIO` renditions of the variant's audio group, the
     * first matching a preferred language in order, else the default one, else the first.
     */
    internal fun audioFor(master: String, base: String, variant: String): String? {
        val lines = master.lines().map { it.trim() }
        // Finds the STREAM-INF line whose next non-blank, non-tag line resolves to the variant
        // URL.
        val info = lines.indices.indexOfFirst { lines[it].startsWith("#EXT-X-STREAM-INF") && lines.drop(it + 1).firstOrNull { l -> l.isNotBlank() && !l.startsWith("#") }?.let { u -> resolveUrl(base, u) } == variant }
        val group = info.takeIf { it >= 0 }?.let { Regex("""AUDIO="([^"]+)"""").find(lines[it])?.groupValues?.get(1) } ?: return null
        data class Track(val uri: String, val lang: String, val default: Boolean)
        val tracks = lines.filter { it.startsWith("#EXT-X-MEDIA") && it.contains("TYPE=AUDIO") && it.contains("GROUP-ID=\"$group\"") }
            .mapNotNull { line ->
                val uri = Regex("""URI="([^"]+)"""").find(line)?.groupValues?.get(1)?.let { resolveUrl(base, it) } ?: return@mapNotNull null
                // Joining LANGUAGE and NAME (for example "en English") lets a preference match
                // either one.
                Track(uri,
                    (Regex("""LANGUAGE="([^"]+)"""").find(line)?.groupValues?.get(1) ?: "") + " " +
                        (Regex("""NAME="([^"]+)"""").find(line)?.groupValues?.get(1) ?: ""),
                    line.contains("DEFAULT=YES"))
            }
        if (tracks.isEmpty()) return null
        // If reading the setting throws, the result is no preference at all.
        val preferred = runCatching { Settings.audioLanguage }.getOrDefault("")
            .split(',').map { it.trim().lowercase() }.filter { it.isNotBlank() }
        // Preferences are tried in order and matched as substrings, so "en" also matches "en-US".
        return (preferred.firstNotNullOfOrNull { p -> tracks.firstOrNull { p in it.lang.lowercase() } }
            ?: tracks.firstOrNull { it.default }
            ?: tracks.first()).uri
    }

    /*
     * Turns a queued item into a concrete download plan. It finds the installed provider whose name
     * matches the item, collects its links and subtitles, and keeps only direct video or HLS links. It
     * then picks one link and records the URL, output path, headers, subtitle paths and first audio
     * track through update. baseName picks a file name that no saved video in folder() uses yet.
     * saveSubtitles fetches subtitle files through get, which runs a blocking request with an optional
     * Range header.
     */
    // Picks the link to download and records it on the item, with output path, headers and subtitles
    private suspend fun resolve(item: Item): Item {
        val provider = Engine.allProviders().firstOrNull { it.name == item.apiName }
        if (provider == null) throw IOException("The extension ${item.apiName} isn't installed or turned on")
        val links = mutableListOf<ExtractorLink>()
        val subs = mutableListOf<SubtitleFile>()
        Engine.links(provider, item.data).collect(ResolveCollector(links, subs))
        // Duplicate URLs are dropped before ranking. Only VIDEO and M3U8 links survive, which is
        // why the error below tells "no links at all" apart from "nothing downloadable".
        val ordered = Engine.rank(links.distinctBy { it.url })
            .filter { it.type == ExtractorLinkType.VIDEO || it.type == ExtractorLinkType.M3U8 }
        // The order of choice is preferred name plus source, then name alone, then the first
        // ranked link within the height cap, then the first ranked link. Example: with maxHeight
        // 720 and qualities [1080, 720, 480], the 720 link wins. A quality of 0 never fits the
        // cap.
        val chosen = item.prefName?.let { want ->
            ordered.firstOrNull { it.name == want && it.source == item.prefSource }
                ?: ordered.firstOrNull { it.name == want }
        } ?: item.maxHeight.takeIf { it > 0 }?.let { cap ->
            ordered.filter { it.quality in 1..cap }.ifEmpty { null }?.firstOrNull()
        } ?: ordered.firstOrNull()
        if (chosen == null) {
            throw IOException(
                if (links.isEmpty()) "No sources found"
                else "No source can be downloaded (only streams like DASH or torrents)",
            )
        }
        // A data: URL or a path ending in .m3u8 counts as HLS even when its type says VIDEO.
        val isM3u8 = chosen.type == ExtractorLinkType.M3U8 ||
            chosen.url.substringBefore('?').endsWith(".m3u8") ||
            chosen.url.startsWith("data:", ignoreCase = true)
        val base = baseName(item)
        // HLS output is always saved as mp4. Otherwise "v.MKV?t=1" gives "mkv", while "x.com/play"
        // gives "com/play", which is not in the set, so it falls back to mp4.
        val ext = if (isM3u8) "mp4" else
            chosen.url.substringBefore('?')
                .substringAfterLast('.', "mp4").lowercase()
                .takeIf { it in setOf("mp4", "mkv", "webm", "avi", "mov", "m4v", "ts") } ?: "mp4"
        // A browser User-Agent is added only when the link brings none of its own
        val headers = chosen.getAllHeaders().toMutableMap()
        if (headers.keys.none { it.equals("user-agent", ignoreCase = true) }) {
            headers["User-Agent"] =
                "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/149.0.0.0 Safari/537.36"
        }
        val subtitles = saveSubtitles(subs, base, headers)
        // If update returns null, the method throws CancellationException rather than an
        // IOException.
        return update(item.id) {
            it.copy(
                source = chosen.url,
                file = File(folder(), "$base.$ext").path,
                hls = isM3u8,
                headers = headers,
                subtitles = subtitles,
                audio = chosen.audioTracks.firstOrNull()?.url,
            )
        } ?: throw CancellationException()
    }

    // Builds a file name from the title and season/episode or label that no saved video uses yet
    private fun baseName(item: Item): String {
        // Characters that file systems reject, and control characters, become spaces. Runs of
        // whitespace then collapse to one space.
        fun String.clean() = replace(Regex("[\\\\/:*?\"<>|\\p{Cntrl}]"), " ")
            .replace(Regex("\\s+"), " ").trim()
        // Season 1 and episode 5 give "S01E05".
        val season = item.season?.let { "S%02d".format(it) }
        val episode = item.episode?.let { "E%02d".format(it) }
        val se = listOfNotNull(season, episode).joinToString("")
        val title = item.title.clean().take(80)
        // Without season/episode numbers, the cleaned label takes their place
        val year = item.label?.clean()?.takeIf { se.isBlank() }
        // The suffix is kept only for episodes, so "Show" plus S01E05 gives "Show S01E05". A movie
        // keeps only its title.
        val joined = listOfNotNull(title, se.ifBlank { year }.takeIf { item.isEpisode && it != null })
            .joinToString(" ")
        val name = joined.ifBlank { "video" }
        var candidate = name
        var n = 2
        // A clash with an existing .mp4, .ts or .mkv moves on to numbered names: "(2)", then
        // "(3)", and so on.
        while (true) {
            if (!File(folder(), "$candidate.mp4").exists() &&
                !File(folder(), "$candidate.ts").exists() && !File(folder(), "$candidate.mkv").exists()
            ) {
                return candidate
            }
            candidate = "$joined ($n)"
            n++
        }
    }

    // Downloads up to three subtitles, preferred languages first, next to the video
    private fun saveSubtitles(
        subs: List<SubtitleFile>,
        base: String,
        linkHeaders: Map<String, String>,
    ): List<String> {
        val languages = Settings.subtitleLanguage.split(',').map { it.trim() }.filter { it.isNotBlank() }
        val picked = subs.distinctBy { it.url }
            .sortedWith(SubtitleOrderComparator(languages))
            .take(3)
        val paths = ArrayList<String>(picked.size)
        picked.forEachIndexed { i, subtitle ->
            val saved = runCatching {
                // The subtitle's own headers win when non-empty. Otherwise it reuses the chosen
                // link's headers.
                val client = subtitle.headers?.takeIf { it.isNotEmpty() } ?: linkHeaders
                val bytes = get(subtitle.url, client).use { response ->
                    if (!response.isSuccessful) throw IOException("HTTP ${response.code}")
                    response.body.bytes()
                }
                // A known URL extension is used as is. Otherwise the first six bytes are checked
                // for "WEBVTT", and anything else is saved as srt.
                val srt = subtitle.url.substringBefore('?')
                    .substringAfterLast('.', "srt").lowercase()
                    .takeIf { it in setOf("srt", "vtt", "ass", "ssa") }
                    ?: if (bytes.take(6).toByteArray().decodeToString().startsWith("WEBVTT")
                    ) "vtt" else "srt"
                // Only letters, digits, space, dot, underscore and hyphen remain, up to 24
                // characters. A blank result becomes "sub0", "sub1" and so on, so files don't
                // collide.
                val lang = subtitle.lang.replace(Regex("[^\\p{L}\\p{N} ._-]"), "").take(24)
                    .ifBlank { "sub$i" }
                val file = File(folder(), "$base.$lang.$srt")
                file.writeBytes(bytes)
                file.path
            }.getOrNull()
            if (saved != null) paths += saved
        }
        return paths
    }

    /**
     * The call runs synchronously on app.baseClient. The caller must close the Response, as
     * saveSubtitles does with use. Range is sent exactly as given.
     */
    internal fun get(url: String, headers: Map<String, String>, range: String? = null): Response {
        val builder = Request.Builder().url(url)
        headers.forEach { (name, value) -> builder.header(name, value) }
        if (headers.keys.none { it.equals("user-agent", ignoreCase = true) }) {
            builder.header(
                "User-Agent",
                "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/149.0.0.0 Safari/537.36",
            )
        }
        if (range != null) builder.header("Range", range)
        return app.baseClient.newCall(builder.build()).execute()
    }

    /*
     * Downloads a file from a URL into a ".part" file beside the destination, then hands that file to
     * place once every byte has arrived. direct picks the route. When more than one connection is
     * allowed and probe reports a size of at least MIN_SPLIT, multi fetches fixed-size pieces in
     * parallel. Otherwise, or when the server ignores ranges and multi throws NoRanges, single streams
     * the file over one connection and resumes from the part file's length. Both paths feed a Meter
     * with the running byte count and report progress through update and save, at most about every 500
     * ms.
     */
    /** Smoothed transfer speed in bytes per second, measured over windows of at least 0.4 s. */
    internal class Meter {
        private var lastTime = 0L
        private var speed = 0L
        /**
         * -1 means no baseline sample has been taken yet.
         */
        private var lastBytes = -1L

        /**
         * Synchronized because the parallel workers in multi can reach the same Meter at once.
         */
        @Synchronized
        fun tick(bytes: Long): Long {
            val now = System.nanoTime()
            if (lastBytes < 0L) {
                // First sample only sets the baseline.
                lastBytes = bytes
                lastTime = now
                return speed
            }
            val seconds = (now - lastTime) / 1e9
            // Inside a shorter window the baseline stays put and the old speed is returned, so
            // short gaps add up into the next window.
            if (seconds >= 0.4) {
                val current = ((bytes - lastBytes) / seconds).toLong().coerceAtLeast(0L)
                // Exponential smoothing: an old speed of 1000 and a current speed of 2000 give
                // 1000 × 0.7 + 2000 × 0.3 = 1300.
                speed = if (speed != 0L) (speed * 0.7 + current * 0.3).toLong() else current
                lastBytes = bytes
                lastTime = now
            }
            return speed
        }
    }

    /** The server ignored the byte range and answered with the whole file. */
    internal class NoRanges : IOException("The server sent the whole file instead of a part")

    /** Download over one connection, resuming from an existing ".part" file when possible. */
    private suspend fun single(item: Item) {
        val dest = File(item.file!!)
        val part = File(dest.path + ".part")
        /**
         * A missing part file has length 0, which starts a fresh download without a Range header.
         */
        val have = part.length()
        get(item.source!!, item.headers, if (have > 0L) "bytes=$have-" else null).use { response ->
            // Range not satisfiable: the part file already holds everything.
            if (response.code == 416 && have > 0L) {
                place(part, dest)
                return
            }
            if (!response.isSuccessful) throw IOException("HTTP ${response.code}")
            // Only a 206 counts as a resume; a 200 to a range request restarts at zero, and the
            // part file is truncated below.
            val resumed = response.code == 206 && have > 0L
            var length = response.body.contentLength()
            // For a 206 the body length is only the remainder. With have = 4000 and a body of
            // 6000, the total is 10000. An unknown length becomes 0, which turns off the
            // early-close check after the loop.
            length = if (length > 0L) {
                if (resumed) length + have else length
            } else {
                0L
            }
            val total = length
            var done = if (resumed) have else 0L
            // Resetting chunks to 0 keeps multi from reusing piece flags from an earlier split
            // run, because its piece count is never 0.
            update(item.id) { it.copy(bytes = done, total = total, chunks = 0, chunksDone = "") }
            RandomAccessFile(part, "rw").use { out ->
                if (!resumed) out.setLength(0L)
                out.seek(done)
                val input = response.body.byteStream()
                val buffer = ByteArray(256 * 1024)
                val meter = Meter()
                var lastUpdate = 0L
                while (true) {
                    // Lets cancellation stop the read loop between reads; the part file stays for
                    // a later resume.
                    currentCoroutineContext().ensureActive()
                    val read = input.read(buffer)
                    if (read < 0) break
                    out.write(buffer, 0, read)
                    done += read
                    val now = System.currentTimeMillis()
                    if (now - lastUpdate > 500L) {
                        update(item.id, false) { it.copy(bytes = done, speed = meter.tick(done)) }
                        save(false)
                        lastUpdate = now
                    }
                }
            }
            if (total > 0L && done != total) throw IOException("Connection closed early")
            // Recording done as the total also fixes a size that was unknown when the transfer
            // began.
            update(item.id) { it.copy(bytes = done, total = done) }
        }
        place(part, dest)
    }

    /**
     * Download a direct file, splitting it over several connections when the setting allows it,
     * the server reports the full size for a range request and the file is large enough.
     * A server that ignores ranges during the split download falls back to [single].
     */
    private suspend fun direct(item: Item) {
        val connections = Settings.downloadConnections
        val total = if (connections > 1) {
            // A failed probe only means the download falls back to a single connection.
            runCatching { probe(item.source!!, item.headers) }.getOrNull()
        } else {
            null
        }
        if (total == null || total < MIN_SPLIT) return single(item)
        try {
            multi(item, total, connections)
        } catch (e: NoRanges) {
            single(item)
        }
    }

    /** Asks for the first byte only; returns the full size from Content-Range, or null. */
    private fun probe(url: String, headers: Map<String, String>): Long? =
        get(url, headers, "bytes=0-0").use { response ->
            if (response.code == 206) {
                // A header such as "bytes 0-0/12345" yields 12345; a "*" or missing size yields
                // null.
                response.header("Content-Range")?.substringAfter('/')?.trim()?.toLongOrNull()
            } else {
                null
            }
        }

    /** Length of piece [i]; the last piece may be shorter than [CHUNK]. */
    internal fun chunkLength(i: Int, total: Long) = minOf(CHUNK, total - i * CHUNK)

    /**
     * Download a whole file over several connections at once.
     *
     * Each worker takes a fixed-size piece of the file, fetches exactly that range and then
     * takes the next free piece, so a fast connection simply carries more than a slow one.
     * A piece counts as finished only when all of its bytes have been received.
     *
     * Finished pieces are saved as one character per piece, in positional order ('1' = done).
     * On restart the saved flags are only used when the piece count, the total size and the
     * part file all still match.
     *
     * A server that answers with the whole file instead of the requested range fails with
     * [NoRanges].
     */
    private suspend fun multi(item: Item, total: Long, connections: Int) {
        val dest = File(item.file!!)
        val part = File(dest.path + ".part")

        // Ceiling division: with a CHUNK of 4 and a total of 10, (4 + 10 - 1) / 4 gives 3 pieces
        // of 4, 4 and 2 bytes.
        val chunkCount = ((CHUNK + total - 1) / CHUNK).toInt()
        // Pieces already finished by an earlier run.
        val chunksDone = BooleanArray(chunkCount)
        // Saved flags are trusted only if the layout is unchanged and the part file still has the
        // full presized length.
        if (item.chunks == chunkCount && item.total == total &&
            part.isFile && part.length() == total
        ) {
            for (i in item.chunksDone.indices) {
                // The index check ignores a longer saved string; a shorter one leaves the
                // remaining pieces unfinished.
                if (i < chunkCount && item.chunksDone[i] == '1') chunksDone[i] = true
            }
        }

        /** One character per piece, in disk order: '1' for a finished piece, '0' otherwise. */
        fun marks() = synchronized(chunksDone) {
            // Locks the same array that the workers lock when they mark a piece, so the snapshot
            // is consistent.
            String(CharArray(chunkCount) { if (chunksDone[it]) '1' else '0' })
        }

        // Bytes already on disk from finished pieces.
        val startDone = (0 until chunkCount).sumOf { if (chunksDone[it]) chunkLength(it, total) else 0L }
        // Pieces 0 and 2 of the 4, 4, 2 example being finished would start this at 6.
        val done = AtomicLong(startDone)
        update(item.id) {
            it.copy(bytes = done.get(), total = total, chunks = chunkCount, chunksDone = marks())
        }
        // The pieces still to fetch, in order.
        val queue = ConcurrentLinkedQueue((0 until chunkCount).filter { !chunksDone[it] })
        val meter = Meter()
        val lastUpdate = AtomicLong(0L)

        /** Publishes progress at most every 500 ms, or right away when [force] is set. */
        fun tick(force: Boolean = false) {
            val now = System.currentTimeMillis()
            if (!force && now - lastUpdate.get() <= 500L) return
            lastUpdate.set(now)
            val bytes = done.get()
            update(item.id, false) {
                it.copy(bytes = bytes, speed = meter.tick(bytes), chunksDone = marks())
            }
            save(force)
        }

        RandomAccessFile(part, "rw").use { out ->
            if (out.length() != total) out.setLength(total)
            // Waits for every worker. An exception in one cancels the others and ends multi, but
            // pieces already marked stay saved.
            coroutineScope {
                repeat(connections) {
                    launch {
                        while (true) {
                            // Take the next free piece and fetch only its bytes.
                            val index = queue.poll() ?: break
                            val pieceStart = index * CHUNK
                            val pieceLength = chunkLength(index, total)
                            var position = pieceStart
                            get(item.source!!, item.headers, "bytes=$pieceStart-${pieceStart + pieceLength - 1}").use { response ->
                                if (response.code != 206) {
                                    // A 200 answer to a range request means the server sent the
                                    // whole file; direct turns that into a retry with single.
                                    throw if (response.isSuccessful) NoRanges()
                                    else IOException("HTTP ${response.code}")
                                }
                                val input = response.body.byteStream()
                                val buffer = ByteArray(256 * 1024)
                                while (true) {
                                    currentCoroutineContext().ensureActive()
                                    val read = input.read(buffer)
                                    if (read < 0) break
                                    // The file is shared by all workers: seek and write together.
                                    synchronized(out) {
                                        out.seek(position)
                                        out.write(buffer, 0, read)
                                    }
                                    position += read
                                    done.addAndGet(read.toLong())
                                    // Publishes progress only if 500 ms have passed.
                                    tick()
                                }
                            }
                            // A short piece means the server cut the transfer off.
                            if (position != pieceStart + pieceLength) {
                                throw IOException("Connection closed early")
                            }
                            // A piece is marked only once all its bytes are on disk, so an
                            // interrupted piece is fetched again in full.
                            synchronized(chunksDone) { chunksDone[index] = true }
                            // Forced so that the new piece flag is saved at once.
                            tick(force = true)
                        }
                    }
                }
            }
        }
        // Reached only when no worker threw; it confirms every piece before the file is placed.
        if (synchronized(chunksDone) { chunksDone.any { !it } }) {
            throw IOException("Some pieces are missing")
        }
        // Sets the progress to exactly the total and records the final flags.
        update(item.id) { it.copy(bytes = total, total = total, chunksDone = marks()) }
        place(part, dest)
    }

    /** Throttled progress update shared by parallel part workers; `force` skips the 500 ms throttle. */
    internal fun multiTick(
        lastTick: AtomicLong, done: AtomicLong, item: Item, meter: Meter,
        marks: BooleanArray, markCap: Int, force: Boolean = false,
    ) {
        val now = System.currentTimeMillis()
        val last = lastTick.get()
        if (!force && now - last < 500) return
        if (!lastTick.compareAndSet(last, now)) return
        val bytes = done.get()
        update(item.id, false) {
            it.copy(bytes = bytes, speed = meter.tick(bytes), chunksDone = multiMarks(marks, markCap))
        }
        save(false)
    }

    /** One character per piece of [marks]' first [cap], as [multi] saves them: '1' done, '0' not. */
    private fun multiMarks(marks: BooleanArray, cap: Int) =
        synchronized(marks) { String(CharArray(cap) { if (marks[it]) '1' else '0' }) }

    private fun place(part: File, dest: File) {
        dest.takeIf { it.exists() }?.delete()
        if (!part.renameTo(dest)) throw IOException("Can't move the finished file to ${dest.path}")
    }

    /** Resolve a reference against a playlist URL, falling back to the reference as-is. */
    private fun resolveUrl(base: String, ref: String): String =
        base.toHttpUrlOrNull()?.resolve(ref)?.toString() ?: ref

    /** A playlist's text: decoded locally for `data:` URIs, fetched otherwise. */
    internal fun text(url: String, h: Map<String, String>): String {
        DataUrl.decode(url)?.let { return it }
        get(url, h).use { r ->
            if (!r.isSuccessful) throw IOException("HTTP ${r.code} for playlist")
            return r.body.string()
        }
    }

    /** Available quality heights: master variants, or the one height a media list can expose. */
    suspend fun qualities(link: ExtractorLink): List<Int> = withContext(Dispatchers.IO) {
        try {
            val txt = text(link.url, link.headers)
            val lines = txt.lines().map { it.trim() }
            val hs = lines.filter { it.startsWith("#EXT-X-STREAM-INF") }.mapNotNull { inf ->
                Regex("RESOLUTION=\\d+x(\\d+)").find(inf)?.groupValues?.get(1)?.toIntOrNull()
            }
            if (hs.isNotEmpty()) return@withContext hs.toSortedSet().toList()
            // Media lists carry no ladder, but the saved toggle swaps URLs by name
            // (auto.m3u8 / 1080p.m3u8 / …), so the ladder is readable from the names.
            val name = link.url.substringBefore('?').substringAfterLast('/').substringBeforeLast('.')
            listOfNotNull(
                if (name.equals("auto", true)) 0
                else Regex("^(\\d{3,4})p$", RegexOption.IGNORE_CASE).find(name)?.groupValues?.get(1)?.toIntOrNull()
            )
        } catch (_: Exception) { emptyList() }
    }

    /** Pick the best quality variant URL (height-based), or null if not a master playlist. */
    internal fun pickVariant(master: String, base: String, maxHeight: Int = Settings.preferredQuality): String? {
        data class Variant(val url: String, val height: Int, val bandwidth: Long)

        val lines = master.lines().map { it.trim() }
        val entries = mutableListOf<Variant>()
        for (i in lines.indices) {
            if (!lines[i].startsWith("#EXT-X-STREAM-INF")) continue
            val uri = lines.drop(i + 1).firstOrNull { it.isNotBlank() && !it.startsWith("#") } ?: continue
            val h = Regex("RESOLUTION=\\d+x(\\d+)").find(lines[i])?.groupValues?.get(1)?.toIntOrNull() ?: 0
            // [^-] keeps the lookbehind-free match off AVERAGE-BANDWIDTH (no sole \b).
            val bw = Regex("[^-]BANDWIDTH=(\\d+)").find(",${lines[i]}")?.groupValues?.get(1)?.toLongOrNull() ?: 0L
            entries += Variant(resolveUrl(base, uri), h, bw)
        }
        if (entries.isEmpty()) return null
        val tiered = if (maxHeight > 0) entries.filter { it.height in 1..maxHeight } else emptyList()
        val pool = tiered.ifEmpty { entries }
        return pool.maxWith(compareBy<Variant> { it.height }.thenBy { it.bandwidth }).url
    }

    /** Parse a media playlist into segments + optional init map (EXT-X-MAP for fMP4). */
    internal fun parseMedia(playlist: String, base: String): Pair<String?, List<Segment>> {
        var map: String? = null
        var keyUrl: String? = null
        var keyIv: ByteArray? = null
        var pendingDur = 0.0
        var pendingRange: String? = null
        var nextOffset = 0L            // running end of the last byte-range (continues across segments)
        val segs = mutableListOf<Segment>()
        var seq = 0L
        var expectSeg = false
        for (raw in playlist.lines()) {
            val l = raw.trim()
            when {
                l.startsWith("#EXT-X-MEDIA-SEQUENCE:") -> {
                    seq = l.substringAfter(':').toLongOrNull() ?: 0L
                }
                // An AES-128 key applies to the following segments; any other method is DRM.
                l.startsWith("#EXT-X-KEY:") -> {
                    val method = Regex("METHOD=([^,]+)").find(l)?.groupValues?.get(1)
                    when {
                        method == "NONE" -> { keyUrl = null; keyIv = null }
                        method == "AES-128" -> {
                            keyUrl = Regex("URI=\"([^\"]+)\"").find(l)?.groupValues?.get(1)?.let { resolveUrl(base, it) }
                            keyIv = Regex("IV=0[xX]([0-9a-fA-F]+)").find(l)?.let {
                                it.groupValues[1].padStart(32, '0').chunked(2).map { b -> b.toInt(16).toByte() }.toByteArray()
                            }
                        }
                        else -> throw IOException("This stream uses $method encryption (DRM); it can't be downloaded")
                    }
                }
                l.startsWith("#EXT-X-MAP:") -> map = Regex("URI=\"([^\"]+)\"").find(l)?.groupValues?.get(1)?.let { resolveUrl(base, it) }
                l.startsWith("#EXT-X-BYTERANGE:") -> {
                    val spec = l.substringAfter(':').split('@')   // "len" or "len@offset"
                    val len = spec[0].toLong()
                    spec.getOrNull(1)?.let { nextOffset = it.toLong() } // omitted @offset = continue
                    pendingRange = "bytes=$nextOffset-${nextOffset + len - 1}"
                    nextOffset += len
                }
                l.startsWith("#EXTINF") -> { pendingDur = l.substringAfter(':').substringBefore(',').trim().toDoubleOrNull() ?: 0.0; expectSeg = true }
                !l.startsWith("#") && l.isNotEmpty() && expectSeg -> {
                    segs += Segment(resolveUrl(base, l), keyUrl, keyIv, seq++, pendingRange, pendingDur)
                    pendingRange = null; expectSeg = false
                }
            }
        }
        return map to segs
    }

    /** A segment's bytes, decrypted when it carries an AES-128 key; fetched keys are cached by URL. */
    internal suspend fun segmentBytes(seg: Segment, headers: Map<String, String>, keyCache: MutableMap<String, ByteArray>): ByteArray {
        val raw = fetch(seg.url, headers, seg.range)
        val key = seg.keyUrl?.let { ku -> keyCache.getOrPut(ku) { fetch(ku, headers, null) } } ?: return raw
        // Without an explicit IV the segment's sequence number is used, big-endian.
        val iv = seg.iv ?: ByteArray(16).also { var s = seg.sequence; for (i in 15 downTo 8) { it[i] = (s and 0xFF).toByte(); s = s shr 8 } }
        val cipherObj = Cipher.getInstance("AES/CBC/PKCS5Padding")
        cipherObj.init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), IvParameterSpec(iv))
        return cipherObj.doFinal(raw)
    }

    /** Parsed saved HLS media/audio playlist of an item (init map + segments); its first line holds the base URL. */
    private fun hlsSource(id: String, audio: Boolean = false): Pair<String?, List<Segment>>? {
        val item = byId(id) ?: return null
        val name = if (audio) "audio.m3u8" else "media.m3u8"
        val txt = hlsSaved[id + "/" + name]
            ?: File(item.file + ".parts", name).takeIf { it.isFile }?.readText()?.also { hlsSaved[id + "/" + name] = it }
            ?: return null
        return runCatching {
            parseMedia(txt.substringAfter('\n'), txt.substringBefore('\n'))
        }.getOrNull()
    }

    /*
     * Builds HLS playlists for a download and answers requests for the pieces they list, preferring
     * bytes already on disk over network fetches. hlsPlaylist turns the init name and segment list
     * from hlsSource into playlist text. hlsPiece resolves a piece name to bytes by checking the parts
     * directory first, then a joined file recorded in joined, and finally fetching through fetch or
     * segmentBytes. The hlsKeys map is passed to every segmentBytes call, so whatever it holds is
     * shared across pieces and downloads.
     */
    /**
     * Keeps downloads and serves them as HLS: generated playlists and the pieces
     * they reference.
     */
    /**
     * A generated HLS playlist over the pieces of a download. `index.m3u8`
     * becomes a master playlist pointing at `video.m3u8` and `audio.m3u8`
     * when the stream has a separate audio track; `audio.m3u8` lists the audio
     * pieces and any other name the video pieces. Null when there is no
     * source or it has no segments.
     */
    internal fun hlsPlaylist(id: String, name: String): String? {
        // The master playlist is returned only for index.m3u8 and only when the audio source has
        // segments. Otherwise index.m3u8 falls through and lists the video pieces directly.
        if (hlsSource(id, audio = true)?.second?.isNotEmpty() == true && name == "index.m3u8") {
            return "#EXTM3U\n" +
                "#EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID=\"a\",NAME=\"Audio\",DEFAULT=YES,AUTOSELECT=YES,URI=\"audio.m3u8\"\n" +
                "#EXT-X-STREAM-INF:BANDWIDTH=3000000,AUDIO=\"a\"\n" +
                "video.m3u8\n"
        }
        // Any name other than audio.m3u8, including video.m3u8, lists the video pieces without a
        // prefix.
        val audio = name == "audio.m3u8"
        val prefix = if (audio) "a" else ""
        val (initName, segments) = hlsSource(id, audio) ?: return null
        if (segments.isEmpty()) return null
        return buildString {
            // fMP4 pieces (with an #EXT-X-MAP init segment) are announced with
            // a newer playlist version than plain TS pieces.
            appendLine("#EXTM3U")
            appendLine("#EXT-X-VERSION:${if (initName != null) 7 else 3}")
            // The target duration is the longest segment rounded up, with a minimum of 1. Segments
            // of 4.2 and 6.01 seconds give 7, and all-zero durations give 1.
            appendLine("#EXT-X-TARGETDURATION:${
                kotlin.math.ceil(segments.maxOf { it.duration }.coerceAtLeast(1.0)).toInt()}")
            appendLine("#EXT-X-PLAYLIST-TYPE:VOD")
            appendLine("#EXT-X-MEDIA-SEQUENCE:0")
            if (initName != null) appendLine("#EXT-X-MAP:URI=\"${prefix}init.mp4\"")
            segments.forEachIndexed { i, s ->
                appendLine("#EXTINF:${s.duration},")
                appendLine("${prefix}piece-$i.${if (initName != null) "m4s" else "ts"}")
            }
            appendLine("#EXT-X-ENDLIST")
        }
    }

    /** One piece referenced by [hlsPlaylist]: read from the downloaded parts
     *  or the joined file when present, otherwise fetched on demand. Null when
     *  it cannot be found or fetched. */
    internal fun hlsPiece(id: String, name: String): ByteArray? {
        val item = byId(id) ?: return null
        val dir = File("${item.file}.parts")
        // Names starting with a address the audio track: ainit is its init segment, and a followed
        // by a number is a piece.
        if (name.startsWith("a")) {
            val (initName, segments) = hlsSource(id, audio = true) ?: return null
            if (name == "ainit") {
                File(dir, "ainit").takeIf { it.isFile }?.let {
                    // A read failure falls through to fetching instead of failing the request.
                    runCatching { return it.readBytes() }
                }
                val url = initName ?: return null
                // runBlocking holds the calling thread until the fetch finishes. Any exception
                // becomes null.
                return runCatching { runBlocking { fetch(url, item.headers, null) } }
                    .getOrNull()
            }
            val index = name.removePrefix("a").toIntOrNull() ?: return null
            // Stored parts use five-digit zero padding, so audio piece 7 is read from a00007.
            File(dir, "a%05d".format(index)).takeIf { it.isFile }?.let {
                runCatching { return it.readBytes() }
            }
            val seg = segments.getOrNull(index) ?: return null
            return runCatching {
                runBlocking { segmentBytes(seg, item.headers, hlsKeys) }
            }.getOrNull()
        }
        val direct = joined[id]
        if (name == "init") {
            File(dir, "init").takeIf { it.isFile }?.let {
                runCatching { return it.readBytes() }
            }
            // The joined file's first initLength bytes hold the init segment.
            if (direct != null && direct.initLength > 0)
                return readAt(direct.file, 0, direct.initLength)
            val url = hlsSource(id)?.first ?: return null
            return runCatching { runBlocking { fetch(url, item.headers, null) } }
                .getOrNull()
        }
        val index = name.toIntOrNull() ?: return null
        File(dir, "%05d".format(index)).takeIf { it.isFile }?.let {
            runCatching { return it.readBytes() }
        }
        // With starts of [100, 600, 900], the file covers pieces 0 and 1. Index 1 reads 300 bytes
        // from offset 600, while index 2 fails the check and is fetched instead.
        if (direct != null && index + 1 < direct.starts.size) {
            return readAt(
                direct.file,
                direct.starts[index],
                (direct.starts[index + 1] - direct.starts[index]).toInt()
            )
        }
        val seg = hlsSource(id)?.second?.getOrNull(index) ?: return null
        return runCatching { runBlocking { segmentBytes(seg, item.headers, hlsKeys) } }
            .getOrNull()
    }

    /**
     * Returns null when the file is missing or shorter than at plus length, because readFully
     * throws at end of file.
     */
    private fun readAt(file: File, at: Long, length: Int): ByteArray? = runCatching {
        RandomAccessFile(file, "r").use { raf ->
            val buffer = ByteArray(length)
            raf.seek(at)
            raf.readFully(buffer)
            buffer
        }
    }.getOrNull()

    /*
     * Downloads an ended HLS stream to disk. The chosen variant playlist, plus an optional audio
     * playlist, is parsed into pieces, and each piece is saved as its own file in a ".parts"
     * directory. Pieces already there are skipped, so a restarted download resumes. A concurrent
     * downloader drains a shared queue while updating shared counters for bytes, finished pieces and
     * speed. Afterwards the video pieces are joined in order behind their init piece into a ".part"
     * file and placed at the target, and any audio is joined into its own file beside it.
     */
    /** An HLS stream: list and download the files it's made of (video + optional audio track). */
    private suspend fun hls(item: Item) {
        val referer = item.headers
        var base = item.source!!
        var playlist = text(base, referer)
        var audioUrl: String? = null
        if (playlist.contains("#EXT-X-STREAM-INF")) {
            // From here on, base is the variant's URL, so relative URLs in the variant playlist
            // resolve against it.
            base = pickVariant(playlist, item.source) ?: throw IOException("Empty HLS playlist")
            audioUrl = audioFor(playlist, item.source, base)
            playlist = text(base, referer)
        }
        // Only download streams that have ended. A live playlist would give an endless list of
        // files and never stop.
        if (!playlist.contains("#EXT-X-ENDLIST") && playlist.contains("#EXTINF")) {
            throw IOException("This is a live stream; it can't be downloaded")
        }

        val (initUrl, pieces) = parseMedia(playlist, base)
        if (pieces.isEmpty()) throw IOException("Empty HLS playlist")
        // A failed audio fetch is swallowed and the download goes on with video only.
        val audio = audioUrl?.let { runCatching { text(it, referer) }.getOrNull() }
        val (audioInit, audioPieces) =
            if (audio != null) parseMedia(audio, audioUrl!!) ?: (null to emptyList()) else null to emptyList()

        val name = item.file!!.let {
            // A ".ts" name is stored as ".mp4", so "show.ts" becomes "show.mp4"; a null from
            // update falls back to the unchanged item.
            if (it.endsWith(".ts")) update(item.id) { i -> i.copy(file = i.file!!.removeSuffix(".ts") + ".mp4") } ?: item
            else item
        }
        val target = File(name.file!!)
        val part = File(target.path + ".part")
        val dir = File(target.path + ".parts")
        dir.mkdirs()

        // Save the playlists and init pieces once (they don't change during the download), so
        // retrying after a restart doesn't need to fetch them again. Fails quietly; if they're
        // missing, the retry fetches them again instead. Audio is its own stream, so it gets its
        // own init piece.
        runCatching { File(dir, "media.m3u8").writeText("$base\n$playlist") }
        if (audio != null && audioPieces.isNotEmpty()) runCatching { File(dir, "audio.m3u8").writeText("$audioUrl\n$audio") }
        if (initUrl != null && !File(dir, "init").isFile) {
            runCatching { File(dir, "init").writeBytes(fetch(initUrl, referer, null)) }
        }
        if (audioInit != null && !File(dir, "ainit").isFile) {
            runCatching { File(dir, "ainit").writeBytes(fetch(audioInit, referer, null)) }
        }
        // A leftover merged file with no pieces beside it can't be resumed.
        if (part.isFile && dir.listFiles()?.isEmpty() != false) part.delete()

        // Every piece to fetch: video pieces carry their index, audio pieces carry -1.
        val plan = pieces.indices.map { Triple(pieces[it], hlsPiece(dir, it), it) } +
            audioPieces.indices.map { Triple(audioPieces[it], hlsAudioPiece(dir, it), -1) }
        // Pieces already on disk count as done, so progress after a restart starts from what is
        // there.
        val have = plan.count { it.second.isFile }
        val merged = AtomicInteger(have)
        val got = AtomicLong(plan.sumOf { it.second.takeIf { f -> f.isFile }?.length() ?: 0L })
        update(item.id) { it.copy(bytes = got.get(), segmentsDone = merged.get(), segments = plan.size) }

        val gotten = ConcurrentHashMap<String, ByteArray>()
        // Only missing pieces are queued, video first, then audio.
        val pending = plan.filterNot { it.second.isFile }
        val queue = ConcurrentLinkedQueue(pending)
        val speed = Meter()
        val grabbed = AtomicLong(0)

        // coroutineScope returns only after every child started by the downloader ends, so joining
        // waits for all pieces.
        coroutineScope { downloadSegments(queue, referer, gotten, dir, merged, got, grabbed, item, speed) }

        // Join the downloaded pieces in order behind their init piece.
        val videoFiles = pieces.indices.map { hlsPiece(dir, it) }
        // The returned init length becomes the first offset in starts.
        val initLength = hlsJoin(dir, referer, part, "init", initUrl, videoFiles)
        val audioPart = if (audioPieces.isNotEmpty()) {
            File(target.path + ".audio.part").also { hlsJoin(dir, referer, it, "ainit", audioInit, audioPieces.indices.map { i -> hlsAudioPiece(dir, i) }) }
        } else null

        place(part, target)
        val audioFile = audioPart?.let { a ->
            val dest = File(target.path + ".audio." + if (audioInit != null) "m4a" else "ts")
            // Any leftover file at dest is removed first so the rename has a free name.
            dest.delete()
            a.renameTo(dest)
            dest
        }

        // Offsets are recorded only for a video-only download when finish returns false.
        if (!finish(name, target, audioFile) && audioFile == null) {
            // Offsets into the joined file: [0] is the init length, [i + 1] the end of piece i.
            val starts = LongArray(pieces.size + 1)
            starts[0] = initLength.toLong()
            for (i in pieces.indices) starts[i + 1] = starts[i] + hlsPiece(dir, i).length()
            joined[item.id] = Joined(target, initLength, starts)
        }

        // The pieces are already copied into the joined file, so their directory can go.
        dir.deleteRecursively()  // the file is complete
        val size = target.length()
        // Totals are set from the actual size of the joined file, not the running byte count.
        update(item.id) {
            it.copy(bytes = size, total = size, segmentsDone = plan.size, segments = plan.size, speed = 0L)
        }
    }

    /*
     * Defines the download item model with its JSON round trip, a retrying HTTP fetch, and a joiner
     * that concatenates saved HLS pieces into one output file. fromJson reads back exactly what toJson
     * writes: nullable strings are stored as "" and become null again. The joiner calls the suspending
     * fetch through runBlocking, so it blocks its caller's thread while fetching the init header.
     */
    /** Background downloads with pause/resume and progress, persisted as JSON. */
    /**
     * Piece names are the index zero-padded to five digits, so i = 7 gives "00007" and name order
     * matches index order up to 99999.
     */
    internal fun hlsPiece(dir: File, i: Int) = File(dir, "%05d".format(i))
    /**
     * The "a" prefix (i = 7 gives "a00007") keeps audio pieces from clashing with video pieces in
     * the same directory.
     */
    private fun hlsAudioPiece(dir: File, i: Int) = File(dir, "a%05d".format(i))

    /**
     * Joins a part list (optional init header first, then pieces) into [dst] and returns the size
     * of the init header written (0 when there is none). The init header is reused from its saved
     * file when present; otherwise it is fetched from [initUrl].
     */
    private fun hlsJoin(
        dir: File,
        headers: Map<String, String>,
        dst: File,
        initName: String,
        initUrl: String?,
        pieces: List<File>
    ): Int {
        // The init header is used only when an initUrl is given; a fetched header is written to
        // dst but not saved as initName.
        val initBytes = if (initUrl != null) {
            File(dir, initName).takeIf { it.isFile }?.readBytes()
                ?: runBlocking { fetch(initUrl, headers, null) }
        } else null
        FileOutputStream(dst).use { out ->
            initBytes?.let { out.write(it) }
            // Pieces are copied in list order through a 256 KiB buffer.
            pieces.forEach { f -> FileInputStream(f).use { it.copyTo(out, 262144) } }
        }
        // A 1200-byte init header returns 1200, which tells the caller where piece data starts in
        // dst.
        return initBytes?.size ?: 0
    }

    /** GET with retry: up to 4 attempts, checking for cancellation before each one and backing
     *  off 1 s, 2 s, 3 s, 4 s after each failure. Throws the last I/O error when all fail. */
    internal suspend fun fetch(url: String, headers: Map<String, String>, range: String?): ByteArray {
        var last: Throwable? = null
        // A successful attempt leaves the whole function through the non-local return inside use.
        repeat(4) { attempt ->
            coroutineContext.ensureActive()
            try {
                get(url, headers, range).use { r ->
                    if (!r.isSuccessful) throw IOException("HTTP ${r.code}")
                    // An IOException from reading the body is caught and retried like an HTTP
                    // error.
                    return r.body.bytes()
                }
            } catch (e: IOException) {
                // Only IOException is retried; any other exception, including cancellation,
                // propagates at once.
                last = e
            }
            // The delay also runs after the fourth failure, so a request that always fails waits
            // 10 s in total before the throw.
            delay((attempt + 1) * 1000L)
        }
        throw last ?: IOException("Download failed")
    }

    /**
     * optString returns "" for a missing key, so missing and blank values both become null.
     */
    private fun JSONObject.optNonBlank(key: String): String? =
        optString(key).takeIf { it.isNotBlank() }

    /**
     * speed and tries are not written. season and episode are left out when null, so the has()
     * checks in fromJson restore them as null.
     */
    private fun Item.toJson(): JSONObject = JSONObject().apply {
        put("prefName", prefName ?: ""); put("prefSource", prefSource ?: "")
        put("maxHeight", maxHeight); put("chunks", chunks); put("chunksDone", chunksDone)
        put("id", id); put("profile", profile); put("apiName", apiName); put("url", url)
        put("title", title); put("poster", poster ?: ""); put("type", type)
        put("data", data); put("label", label ?: "")
        season?.let { put("season", it) }; episode?.let { put("episode", it) }
        put("episodeName", episodeName ?: "")
        put("file", file ?: ""); put("state", state.name); put("bytes", bytes); put("total", total)
        put("segmentsDone", segmentsDone); put("segments", segments); put("error", error ?: "")
        put("created", created); put("source", source ?: ""); put("headers", JSONObject(headers))
        put("hls", hls); put("subtitles", JSONArray(subtitles))
        put("retried", retried)
        put("audio", audio ?: ""); put("audioFile", audioFile ?: "")
    }

    /**
     * getString throws JSONException when id, apiName, url, title or data is missing. A missing
     * created reads as 0 rather than the current time.
     */
    private fun fromJson(o: JSONObject): Item {
        val h = o.optJSONObject("headers")
        val s = o.optJSONArray("subtitles")
        // Arguments up to chunksDone are positional and must follow the field order of Item.
        return Item(
            o.getString("id"), o.optString("profile", "default"), o.getString("apiName"),
            o.getString("url"), o.getString("title"), o.optNonBlank("poster"),
            o.optString("type", "Movie"), o.getString("data"),
            o.optNonBlank("label"),
            if (o.has("season")) o.getInt("season") else null,
            if (o.has("episode")) o.getInt("episode") else null,
            o.optNonBlank("episodeName"), o.optNonBlank("file"),
            runCatching { State.valueOf(o.getString("state")) }.getOrDefault(State.PAUSED),
            o.optLong("bytes"), o.optLong("total"), o.optInt("segmentsDone"), o.optInt("segments"),
            o.optNonBlank("error"), o.optLong("created"), o.optNonBlank("source"),
            h?.let { x -> x.keys().asSequence().associateWith { x.getString(it) } } ?: emptyMap(),
            o.optBoolean("hls"), s?.let { a -> (0 until a.length()).map { a.getString(it) } } ?: emptyList(),
            o.optBoolean("retried"),
            o.optNonBlank("prefName"), o.optNonBlank("prefSource"),
            o.optInt("maxHeight"), o.optInt("chunks"), o.optString("chunksDone"),
            audio = o.optNonBlank("audio"), audioFile = o.optNonBlank("audioFile")
        )
    }

    /** A download quality preference: quality name, source and height cap. */
    data class Choice(val name: String? = null, val source: String? = null, val maxHeight: Int = 0)

    /**
     * Immutable record of one download. The counters default to zero, so a new item reads as
     * QUEUED with unknown progress.
     */
    data class Item(
            val id: String,
            val profile: String,
            val apiName: String,
            val url: String,
            val title: String,
            val poster: String?,
            val type: String,
            val data: String,
            val label: String?,
            val season: Int?,
            val episode: Int?,
            val episodeName: String?,
            /** File name of the download; null until one is set. */
            val file: String? = null,
            val state: State = State.QUEUED,
            val bytes: Long = 0,
            val total: Long = 0,
            val segmentsDone: Int = 0,
            val segments: Int = 0,
            val error: String? = null,
            val created: Long = System.currentTimeMillis(),
            val source: String? = null,
            val headers: Map<String, String> = emptyMap(),
            val hls: Boolean = false,
            val subtitles: List<String> = emptyList(),
            val retried: Boolean = false,
            /** repository picked for this download */
            val prefName: String? = null,
            /** that repository's source URL, paired with prefName */
            val prefSource: String? = null,
            /** preferred maximum video height */
            val maxHeight: Int = 0,
            /** how many ranges a single file is split into */
            val chunks: Int = 0,
            /** chunk indices already finished */
            val chunksDone: String = "",
            /** transfer speed in bytes per second */
            val speed: Long = 0,
            /** failed-attempt count */
            val tries: Int = 0,
            /** picked audio stream for a multi-audio download; null => video only */
            val audio: String? = null,
            /** file name of the picked audio-only file */
            val audioFile: String? = null,
    ) {
        /**
         * Fraction done, or -1.0 when unknown. Segment counts take precedence over byte counts: 3
         * of 12 segments gives 0.25 even when total is known.
         */
        val progress: Double get() = when {
            state == State.DONE -> 1.0
            segments > 0 -> segmentsDone.toDouble() / segments
            total > 0 -> bytes.toDouble() / total
            else -> -1.0
        }
        /**
         * True whenever label is set, whatever season and episode hold.
         */
        val isEpisode: Boolean get() = label != null

        /** Remaining bytes (or an estimate from the remaining segments) divided by the speed.
         * -1 when it can't be estimated (not running, no speed, or both lengths unknown). */
        val secondsLeft: Long get() {
            if (state != State.RUNNING || speed <= 0) return -1
            // Bytes still to fetch. A known total takes precedence over the segment-based
            // estimate.
            val remaining = when {
                total > 0 -> total - bytes
                // Extrapolates from the average bytes per finished segment: 40000 bytes over 4 of
                // 10 segments gives 10000 × 6 = 60000 remaining.
                segments > 0 && segmentsDone > 0 ->
                        (bytes.toDouble() / segmentsDone * (segments - segmentsDone)).toLong()
                else -> return -1
            }
            // Integer division truncates. The coercion keeps the result from going negative when
            // bytes exceed total.
            return (remaining / speed).coerceAtLeast(0)
        }
    }

    /*
     * Models the download queue: Item is one download's full record, holding its stream choice, state,
     * byte and segment counters and per-chunk progress, with derived title and progress values.
     * Segment describes one playlist piece with an optional key, IV and byte range. Meter turns
     * successive byte counts into a smoothed speed, and NoRanges reports a server that ignored a range
     * request. Every Item field is a val, so any change means a new instance.
     */
    data class Segment(
        val url: String,
        val keyUrl: String?,
        val iv: ByteArray?,
        val sequence: Long,
        /** Byte range of this segment within url, or null for the whole url. */
        val range: String? = null,
        /** Duration given by the playlist. */
        val duration: Double = 0.0,
    )
}

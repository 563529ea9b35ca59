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
import java.io.File
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import org.json.JSONArray

object Downloads {

    // A joined output file with the length of its init part and the start offset of each piece.
    private class Joined(val file: File, val initLength: Int, val starts: LongArray)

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
        // Newest first by updatedAt, limited to the current profile.
        return items.values
            .filter { it.profile == Profiles.current.id }
            .sortedByDescending { it.updatedAt }
    }

    /** Work that still needs the scheduler's attention (queued or transferring). */
    fun active(): List<Item> {
        ensureLoaded()
        // Not filtered by profile: the scheduler sees queued and running work of all profiles.
        return items.values.filter { it.state == State.RUNNING || it.state == State.QUEUED }
    }

    /** Download of ([apiName], [data]) for the current profile, or null. */
    fun get(apiName: String, data: String): Item? {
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
            // Rows are written oldest first by updatedAt.
            for (item in items.values.sortedBy { it.updatedAt }) put(toJson(item))
        }
        stateFile.parentFile?.mkdirs()
        // The JSON is written whole to a `.tmp` sibling and then renamed over the state file.
        val tmp = File(stateFile.path + ".tmp")
        tmp.writeText(arr.toString())
        tmp.renameTo(stateFile)
    }

    /** Apply [f] to one item (if present), persist, and notify. Used by the transfer coroutines. */
    internal fun update(id: String, persist: Boolean = true, f: Item.() -> Item): Item? {
        // computeIfPresent applies f atomically for this key. A missing id returns null without
        // saving or notifying.
        val item = items.computeIfPresent(id) { _, old -> old.f() } ?: return null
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
            name = response.name,
            poster = response.posterUrl,
            type = response.type.name,
            data = playable.data,
            // The playable's label is only stored when the response has more than one playable.
            label = if (Engine.playables(response).size > 1) playable.label else null,
            season = playable.season,
            episode = playable.episode,
            showTitle = playable.name,
            sourceName = choice?.name, source = choice?.source,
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
        update(id) { if (state == State.DONE) this else copy(state = State.PAUSED, speed = 0L) }
        schedule()
    }

    fun resume(id: String) {
        // Clearing error, stalled and attempts gives a requeued item a fresh retry count.
        update(id) {
            if (state == State.DONE) this
            else copy(state = State.QUEUED, error = null, stalled = false, attempts = 0)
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
}

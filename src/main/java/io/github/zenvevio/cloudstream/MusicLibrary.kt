/*
 * Keeps favourites, named playlists and offline audio downloads for music tracks, exposing each
 * through Compose state so readers recompose on change. Favourites and finished downloads are
 * HistoryStore instances looked up by track url, while playlists live in a state map mirrored as
 * one JSON string in shared preferences and rewritten whole after every edit. A download marks its
 * url in `downloading`, resolves an m4a audio url, fetches it into a ".part" file through parallel
 * range requests, renames it to its final name, and only then records the url in `downloads`.
 */
package io.github.zenvevio.cloudstream

import android.content.Context
import androidx.compose.runtime.mutableStateMapOf
import com.elvarex.cloudstream3.app
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.withContext
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.io.RandomAccessFile
import java.util.concurrent.atomic.AtomicLong

/**
 * On-device music data: favourites, named playlists, and offline downloads.
 *
 * Everything is exposed as Compose state so the UI updates the moment something is
 * downloaded, liked or added to a playlist.
 */
object MusicLibrary {

    /**
     * Looked up again on every access rather than held in a field.
     */
    private val prefs get() = App.context.getSharedPreferences("music_playlists", Context.MODE_PRIVATE)

    // ── Favourites ───────────────────────────────────────────────────────
    val favourites = HistoryStore("music_favourites", cap = 2000)

    /**
     * The track's seconds are not carried into the entry.
     */
    private fun Music.Track.entry() =
        HistoryStore.Entry(url, title, artist, thumbnail)

    fun isFavourite(t: Music.Track) = favourites.contains(t.url)

    fun toggleFavourite(t: Music.Track) {
        if (isFavourite(t)) favourites.remove(t.url) else favourites.add(t.entry())
        // Reads the state after the toggle, so un-liking a favourite shows "Removed from
        // favourites".
        App.toast(if (isFavourite(t)) "Added to favourites" else "Removed from favourites")
    }

    // ── Playlists ────────────────────────────────────────────────────────
    /** Name → tracks, saved to preferences. */
    val playlists = mutableStateMapOf<String, List<Music.Track>>().apply {
        // Loaded once, when the object is first used; later edits reach storage only through
        // savePlaylists.
        putAll(loadPlaylists())
    }

    /**
     * One bad entry, such as a track without "url", fails the whole parse and yields no playlists
     * at all.
     */
    private fun loadPlaylists(): Map<String, List<Music.Track>> = runCatching {
        // The "{}" default gives an empty map on first run.
        val obj = JSONObject(prefs.getString("all", "{}")!!)
        obj.keys().asSequence().associateWith { name ->
            val arr = obj.getJSONArray(name)
            (0 until arr.length()).map {
                val o = arr.getJSONObject(it)
                // Seconds are not stored, so every restored track has 0, and a blank image becomes
                // a null thumbnail.
                Music.Track(
                    url = o.getString("url"),
                    title = o.optString("title"),
                    artist = o.optString("artist"),
                    thumbnail = o.optString("image").takeIf(String::isNotBlank),
                    seconds = 0,
                )
            }
        }
    }.getOrDefault(emptyMap())

    private fun savePlaylists() {
        val obj = JSONObject()
        playlists.forEach { (name, tracks) ->
            obj.put(name, JSONArray().also { arr ->
                tracks.forEach {
                    // A null thumbnail is stored as "", which loadPlaylists turns back into null.
                    arr.put(
                        JSONObject()
                            .put("url", it.url)
                            .put("title", it.title)
                            .put("artist", it.artist)
                            .put("image", it.thumbnail ?: "")
                    )
                }
            })
        }
        // The whole map is serialized each time; apply() writes in the background.
        prefs.edit().putString("all", obj.toString()).apply()
    }

    fun addToPlaylist(name: String, t: Music.Track) {
        // The trimmed name is the key, so " Mix " and "Mix" reach the same playlist.
        val n = name.trim()
        if (n.isBlank()) return
        val existing = playlists[n].orEmpty()
        // Duplicates are judged by url alone, whatever the title or artist.
        if (existing.any { it.url == t.url }) {
            App.toast("Already in $n")
            return
        }
        // Creates the playlist if it was absent; seconds is zeroed so in-memory entries match what
        // loadPlaylists rebuilds.
        playlists[n] = existing + t.copy(seconds = 0)
        savePlaylists()
        App.toast("Added to $n")
    }

    fun createPlaylist(name: String) {
        val n = name.trim()
        if (n.isBlank()) return
        // An existing playlist of that name keeps its tracks.
        if (n !in playlists) {
            playlists[n] = emptyList()
            savePlaylists()
        }
    }

    fun removeFromPlaylist(name: String, t: Music.Track) {
        playlists[name] = playlists[name].orEmpty().filter { it.url != t.url }
        savePlaylists()
    }

    /** Gives playlist [name] the name [to], unless that is blank or taken. */
    fun renamePlaylist(name: String, to: String) {
        val n = to.trim()
        if (n.isBlank() || n in playlists) return
        // An unknown source name returns before saving; the new name is trimmed but the old one is
        // matched exactly.
        playlists[n] = playlists.remove(name) ?: return
        savePlaylists()
    }

    fun deletePlaylist(name: String) {
        playlists.remove(name)
        savePlaylists()
    }

    // ── Offline downloads ────────────────────────────────────────────────
    private val dir: File
        get() = File(App.context.filesDir, "music").apply { mkdirs() }

    /** url -> progress 0..100 for downloads in flight. */
    val downloading = mutableStateMapOf<String, Int>()

    /**
     * The name is the url's hash code in hex, so a hash of -1 gives "ffffffff.m4a".
     */
    private fun fileOf(url: String) =
        File(dir, "${Integer.toHexString(url.hashCode())}.m4a")

    val downloads = HistoryStore("music_downloads", cap = 2000)

    /** The downloaded file for [url], or null when none has been saved. */
    fun localFile(url: String): File? =
        fileOf(url).takeIf { it.isFile && it.length() > 0 && downloads.contains(url) }

    fun isDownloaded(t: Music.Track) = localFile(t.url) != null

    fun download(t: Music.Track) {
        // A url already in `downloading` is in flight, so a second tap starts nothing.
        if (isDownloaded(t) || t.url in downloading) return
        downloading[t.url] = 0
        App.toast("Downloading \"${t.title}\"")

        App.scope.launch(Dispatchers.IO) {
            val ok = runCatching {
                val audio = Music.audioUrl(t.url, m4a = true)
                // Writing to a ".part" name, e.g. "ffffffff.m4a.part", keeps a half-written file
                // from ever matching fileOf.
                val target = File(dir, fileOf(t.url).name + ".part")
                // Progress is posted to Main because `downloading` is Compose state.
                fetchFast(audio, target) { pct ->
                    withContext(Dispatchers.Main) { downloading[t.url] = pct }
                }
                // A failed rename becomes a failure of the whole download.
                if (!target.renameTo(fileOf(t.url))) error("Couldn't save it")
            }
            withContext(Dispatchers.Main) {
                downloading.remove(t.url)
                ok.onSuccess {
                    // Recording only after the rename means localFile reports the track only once
                    // the file is complete.
                    downloads.add(t.entry())
                    App.toast("Downloaded \"${t.title}\"")
                }.onFailure { e ->
                    App.toast("Couldn't download \"${t.title}\": ${e.message}")
                }
            }
        }
    }

    /**
     * Download an audio URL into [out] as several parallel 1 MB ranges.
     *
     * The size comes from the `clen` query parameter; without it, the first range request
     * doubles as the size probe through its `Content-Range` header. When that gives no size,
     * the probe's body is streamed whole instead.
     */
    private suspend fun fetchFast(url: String, out: File, progress: suspend (Int) -> Unit): Unit = coroutineScope {
        val http = app.baseClient
        val chunk = 1L shl 20   // 1 MB
        val width = 4           // parallel connections

        // A url holding "&clen=5242880" gives a total of 5242880 bytes with no probe request.
        var total = Regex("[?&]clen=(\\d+)").find(url)?.groupValues?.get(1)?.toLongOrNull() ?: -1L
        if (total <= 0) {
            // The probe asks for the first chunk, bytes 0 to 1048575, so its body is useful even
            // if the size is learned.
            http.newCall(request(url, 0, chunk - 1)).execute().use { probe ->
                if (!probe.isSuccessful) error("HTTP ${probe.code}")
                // "bytes 0-1048575/5242880" yields 5242880; a missing header or a "*" size yields
                // -1.
                total = probe.header("Content-Range")?.substringAfter('/')?.toLongOrNull() ?: -1L
                // No usable size: stream the single request we already have.
                if (probe.code != 206 || total <= 0) {
                    // Reached when the server ignored the range (not 206) or gave no size; the
                    // body is then copied as one stream.
                    val len = probe.body.contentLength()
                    out.outputStream().use { sink ->
                        probe.body.byteStream().use { src ->
                            val buf = ByteArray(65536)
                            var read = 0L
                            while (true) {
                                val n = src.read(buf)
                                if (n <= 0) break
                                sink.write(buf, 0, n)
                                read += n
                                // Progress is shown only with a known length: 524288 of 2097152
                                // bytes reports 25.
                                if (len > 0) progress((read * 100 / len).toInt())
                            }
                        }
                    }
                    // Returns from coroutineScope, skipping the ranged path below.
                    return@coroutineScope
                }
            }
        }

        // Inclusive spans; a total of 2500000 gives 0-1048575, 1048576-2097151 and
        // 2097152-2499999.
        val spans = generateSequence(0L) { it + chunk }
            .takeWhile { it < total }
            .map { start -> start to minOf(start + chunk, total) - 1 }
            .toList()

        // Bytes finished across all pieces, shared by the parallel coroutines.
        val done = AtomicLong()
        // One coroutine is started per span, but the semaphore lets only four fetch at once.
        val pool = Semaphore(width)

        // Presizing the file lets each piece be written at its own offset in any order.
        RandomAccessFile(out, "rw").use { raf ->
            raf.setLength(total)
            spans.map { (from, to) ->
                async(Dispatchers.IO) {
                    pool.acquire()
                    try {
                        var attempt = 0
                        while (true) {
                            val bytes = runCatching {
                                http.newCall(request(url, from, to)).execute().use { r ->
                                    if (!r.isSuccessful) error("HTTP ${r.code}")
                                    val data = r.body.bytes()
                                    // A short read would silently leave a hole in the file.
                                    if (data.size.toLong() != to - from + 1) error("Short piece")
                                    data
                                }
                            }
                            if (bytes.isSuccess) {
                                val data = bytes.getOrThrow()
                                // Seek and write must run as a pair, or two pieces sharing the
                                // file could land at each other's offsets.
                                synchronized(raf) {
                                    raf.seek(from)
                                    raf.write(data)
                                }
                                // Three of five 1 MB pieces done gives 60; calls from different
                                // pieces may arrive out of order.
                                val pct = (done.addAndGet(to - from + 1) * 100 / total).toInt()
                                progress(pct)
                                break
                            }
                            // Four attempts in all, waiting 500, 1000 and 1500 ms between them;
                            // the last error escapes and cancels the other pieces through
                            // coroutineScope.
                            if (++attempt >= 4) throw bytes.exceptionOrNull()!!
                            delay(500L * attempt)
                        }
                    } finally {
                        // Releasing in finally keeps a failed piece from holding a slot.
                        pool.release()
                    }
                }
            }.awaitAll()
        }
    }

    private fun request(url: String, from: Long, to: Long): Request {
        // googlevideo URLs also get the range as a query parameter; every request sends the header.
        val hasQuery = url.contains("googlevideo") || url.contains("/videoplayback")
        val target = if (hasQuery) {
            val sep = if (url.contains('?')) "&" else "?"
            "$url${sep}range=$from-$to"
        } else url
        return Request.Builder()
            .url(target)
            .header("User-Agent", "Mozilla/5.0")
            .header("Range", "bytes=$from-$to")
            .build()
    }

    fun deleteDownload(t: Music.Track) {
        // The result of delete is not checked; removing the record alone is enough for localFile
        // to return null.
        fileOf(t.url).delete()
        downloads.remove(t.url)
        App.toast("Download removed")
    }
}

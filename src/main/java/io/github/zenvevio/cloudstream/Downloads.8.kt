/*
 * Defines the download item model with its JSON round trip, a retrying HTTP fetch, and a joiner
 * that concatenates saved HLS pieces into one output file. fromJson reads back exactly what toJson
 * writes: nullable strings are stored as "" and become null again. The joiner calls the suspending
 * fetch through runBlocking, so it blocks its caller's thread while fetching the init header.
 */
package io.github.zenvevio.cloudstream

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import kotlin.coroutines.coroutineContext
import kotlin.io.copyTo
import kotlin.io.readBytes
import kotlin.io.use
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject

/** Background downloads with pause/resume and progress, persisted as JSON. */
object Downloads {
    /**
     * SupervisorJob keeps one failed child coroutine from cancelling its siblings, and
     * Dispatchers.IO suits blocking file and network work.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)


    /**
     * fromJson maps a missing or unrecognised stored name to PAUSED.
     */
    enum class State { QUEUED, RUNNING, PAUSED, DONE, FAILED }

    /**
     * Piece names are the index zero-padded to five digits, so i = 7 gives "00007" and name order
     * matches index order up to 99999.
     */
    private fun hlsPiece(dir: File, i: Int) = File(dir, "%05d".format(i))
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
    private suspend fun fetch(url: String, headers: Map<String, String>, range: String?): ByteArray {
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

    /**
     * Immutable record of one download. Reordering its fields would break the positional
     * construction in fromJson.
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
        val file: String?,
        val state: State,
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
        // quality preference the user chose
        val prefName: String? = null,
        val prefSource: String? = null,
        val maxHeight: Int = 0,
        // parallel range fetch: chunk count and finished chunks
        val chunks: Int = 0,
        val chunksDone: String = "",
        // live, not persisted: download speed and the current attempt
        val speed: Long = 0,
        val tries: Int = 0,
        // alternate-audio companion track, persisted with this item
        val audio: String? = null,
        val audioFile: String? = null
    )

    /** A download quality preference: quality name, source and height cap. */
    data class Choice(val name: String? = null, val source: String? = null, val maxHeight: Int = 0)

}

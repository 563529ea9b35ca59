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
}

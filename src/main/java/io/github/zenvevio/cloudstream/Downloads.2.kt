/*
 * Tracks download items in a shared map keyed by id and runs them on an IO coroutine scope, never
 * more at once than the parallel limit allows. schedule marks queued items RUNNING, records a job
 * for each, and launches run. run resolves the source, prepares the folder and hands the item to
 * the HLS or the direct path. After a direct download, a separate audio track is fetched and muxed
 * in through withAudio and finish. schedule is synchronized; items and jobs are concurrent maps
 * that the download coroutines also touch. audioFor picks the audio rendition from an HLS master
 * playlist.
 */
package io.github.zenvevio.cloudstream

import java.io.File
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

object Downloads {

    enum class State { QUEUED, RUNNING, PAUSED, DONE, FAILED }

    /**
     * A SupervisorJob keeps one failed download from cancelling the others running in the same
     * scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val items = ConcurrentHashMap<String, Item>()
    private val jobs = ConcurrentHashMap<String, Job>()

    /**
     * Starts queued items up to the parallel download limit.
     */
    @Synchronized
    private fun schedule() {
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
            jobs[item.id] = scope.launch { run(item.id) }
        }
        if (startable.isNotEmpty()) {
            save()
            changed()
        }
    }

    private suspend fun run(id: String) {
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
            update(item.id) { it.copy(size = video.length(), downloaded = video.length()) }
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
        val info = lines.indexOfFirst { it.startsWith("#EXT-X-STREAM-INF") && lines.drop(it + 1).firstOrNull { l -> l.isNotBlank() && !l.startsWith("#") }?.let { u -> resolveUrl(base, u) } == variant }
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

}

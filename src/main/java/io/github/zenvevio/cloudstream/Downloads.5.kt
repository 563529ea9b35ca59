package io.github.zenvevio.cloudstream

import com.elvarex.cloudstream3.utils.ExtractorLink
import java.io.File
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

object Downloads {
    private val hlsSaved = ConcurrentHashMap<String, String>()

    /** Download speed smoother: samples raw bytes at most 2.5 times a second, exponential moving average. */
    internal class Meter {
        private var speed = 0L          // display speed, bytes/s
        private var lastTime = 0L
        private var lastBytes = -1L

        @Synchronized
        fun tick(bytes: Long): Long {
            val now = System.nanoTime()
            if (lastBytes < 0L) {   // first tick only anchors
                lastBytes = bytes; lastTime = now
                return speed
            }
            val dt = (now - lastTime) / 1e9
            if (dt >= 0.4) {  // ~2.5x/sec cadence
                val rate = ((bytes - lastBytes) / dt).toLong().coerceAtLeast(0)
                speed = if (speed == 0L) rate else (speed * 0.7 + rate * 0.3).toLong()
                lastBytes = bytes; lastTime = now
            }
            return speed
        }
    }

    /** Throttled progress update shared by parallel part workers; `force` skips the 500 ms throttle. */
    private fun multiTick(
        lastTick: AtomicLong, done: AtomicLong, item: Item, meter: Meter,
        marks: BooleanArray, markCap: Int, force: Boolean,
    ) {
        val now = System.currentTimeMillis()
        val last = lastTick.get()
        if (!force && now - last < 500) return
        if (!lastTick.compareAndSet(last, now)) return
        val bytes = done.get()
        update(item.id, false) {
            it.copy(downloadedBytes = bytes, speedBps = meter.tick(bytes), multiMarksStr = multiMarks(marks, markCap))
        }
        save(false)
    }

    private fun place(part: File, dest: File) {
        dest.takeIf { it.exists() }?.delete()
        if (!part.renameTo(dest)) throw IOException("Can't move the finished file to ${dest.path}")
    }

    /** Resolve a reference against a playlist URL, falling back to the reference as-is. */
    private fun resolveUrl(base: String, ref: String): String =
        base.toHttpUrlOrNull()?.resolve(ref)?.toString() ?: ref

    /** A playlist's text: decoded locally for `data:` URIs, fetched otherwise. */
    private fun text(url: String, h: Map<String, String>): String {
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
        data class V(val url: String, val height: Int, val bandwidth: Long)

        val lines = master.lines().map { it.trim() }
        val entries = mutableListOf<V>()
        for (i in lines.indices) {
            if (!lines[i].startsWith("#EXT-X-STREAM-INF")) continue
            val uri = lines.drop(i + 1).firstOrNull { it.isNotBlank() && !it.startsWith("#") } ?: continue
            val h = Regex("RESOLUTION=\\d+x(\\d+)").find(lines[i])?.groupValues?.get(1)?.toIntOrNull() ?: 0
            // [^-] keeps the lookbehind-free match off AVERAGE-BANDWIDTH (no sole \b).
            val bw = Regex("[^-]BANDWIDTH=(\\d+)").find(",${lines[i]}")?.groupValues?.get(1)?.toLongOrNull() ?: 0L
            entries += V(resolveUrl(base, uri), h, bw)
        }
        if (entries.isEmpty()) return null
        val tiered = if (maxHeight > 0) entries.filter { it.height in 1..maxHeight } else emptyList()
        val pool = tiered.ifEmpty { entries }
        return pool.maxWith(compareBy<V> { it.height }.thenBy { it.bandwidth }).url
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
    private suspend fun segmentBytes(seg: Segment, headers: Map<String, String>, keyCache: MutableMap<String, ByteArray>): ByteArray {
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

}

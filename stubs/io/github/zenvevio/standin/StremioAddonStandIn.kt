// Stand-in for a Stremio add-on: manifest, catalogs (search and paging), meta, streams and subtitles, from stubs/data/addon.json.
package io.github.zenvevio.standin

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import java.math.BigInteger
import java.net.URLDecoder
import java.nio.ByteBuffer
import java.security.MessageDigest
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlin.random.Random

/**
 * `/manifest.json`; `/catalog/{type}/{id}[/{extra}].json` with `search=` and `skip=` extras, 20 a
 * page; `/meta/{type}/{id}.json`; `/stream/{type}/{id}.json` and `/subtitles/{type}/{id}.json`,
 * where an episode id `{meta}:{season}:{episode}` falls back to the title's own list. The data's
 * `http://127.0.0.1:1` stands for this server, which serves `/media/`: `{id}.mp4` (Range honoured, a
 * ranged answer taking as long as the data's `rate` in bytes a second gives it, when set),
 * `{id}.m3u8` (as long as the data's `media` says, in AES-128 pieces `{id}-{n}.m4s` of fragmented MP4 PCM silence after `{id}-init.m4s`, key `{id}.key`), `{id}.srt` and
 * `{id}.wav` (silence, as long as the data's `media` says), and that WAV as DASH: `{id}.mpd` over WebM PCM
 * segments `{id}-init.webm` and `{id}-{n}.webm`.
 */
class StremioAddonStandIn : StandInServer("addon", "cs.stremio.addon", "stubs/data/addon.json") {
    private val mapper = ObjectMapper()

    override fun handle(request: Request): Response? {
        val data = mapper.readTree(dataText().replace("http://127.0.0.1:1", "http://" + request.headers["host"]))
        val parts = request.path.trim('/').removeSuffix(".json").split('/').map { URLDecoder.decode(it, "UTF-8") }
        val metas = data.path("metas").filter { parts.size < 2 || it.path("type").asText() == parts[1] }
        val out = mapper.createObjectNode()
        when (parts[0]) {
            "media" -> return media(parts[1], request.headers["range"], data.path("metas").firstOrNull { it.path("id").asText() == parts[1].substringBefore('.') }, data.path("media"), data.path("rate").asLong())
            "manifest" -> return Response(mapper.writeValueAsString(data.path("manifest")))
            "catalog" -> {
                val extra = parts.getOrNull(3).orEmpty().split('&').associate { it.substringBefore('=') to it.substringAfter('=', "") }
                val query = extra["search"].orEmpty().lowercase()
                val skip = extra["skip"]?.toIntOrNull() ?: 0
                // Only the search and skip extras are read. Any other extra, such as genre, is
                // ignored, so a catalog gives the same items whatever genre is asked for.
                out.putArray("metas").addAll(metas.filter { query.isEmpty() || query in it.path("name").asText().lowercase() }.drop(skip).take(20))
            }
            "meta" -> out.set<JsonNode>("meta", metas.firstOrNull { it.path("id").asText() == parts[2] } ?: return null)
            "stream", "subtitles" -> {
                val lists = data.path(if (parts[0] == "stream") "streams" else "subtitles")
                val list = lists.path(parts[2]).takeIf { it.isArray } ?: lists.path(parts[2].substringBefore(':'))
                out.putArray(if (parts[0] == "stream") "streams" else "subtitles").addAll(list.toList())
            }
            else -> return null
        }
        return Response(mapper.writeValueAsString(out))
    }

    private fun media(name: String, range: String?, meta: JsonNode?, lengths: JsonNode, rate: Long): Response? {
        val id = name.substringBefore('.').substringBefore('-')
        val key = MessageDigest.getInstance("MD5").digest(id.toByteArray())
        val binary = { bytes: ByteArray -> Response("", type = "application/octet-stream", bytes = bytes) }
        return when (name.substringAfterLast('.')) {
            "mp4" -> Random(id.hashCode()).nextBytes(MOVIE_SIZE).let { body ->
                val from = range?.substringAfter('=')?.substringBefore('-')?.toIntOrNull() ?: return binary(body)
                val to = minOf(range.substringAfter('-').toIntOrNull() ?: (body.size - 1), body.size - 1)
                if (rate > 0) Thread.sleep((to + 1L - from) * 1000 / rate)
                Response("", 206, "video/mp4", body.copyOfRange(from, to + 1), mapOf("Content-Range" to "bytes $from-$to/${body.size}"))
            }
            "m3u8" -> Response("#EXTM3U\n#EXT-X-VERSION:7\n#EXT-X-TARGETDURATION:4\n#EXT-X-MEDIA-SEQUENCE:0\n#EXT-X-MAP:URI=\"$id-init.m4s\"\n" +
                "#EXT-X-KEY:METHOD=AES-128,URI=\"$id.key\"\n" +
                (0 until lengths.path(name).asInt(16) / 4).joinToString("") { "#EXTINF:4,\n$id-$it.m4s\n" } + "#EXT-X-ENDLIST\n", type = "application/vnd.apple.mpegurl")
            "key" -> binary(key)
            "m4s" -> name.substringAfter('-').substringBefore('.').toIntOrNull()?.let { n ->
                val iv = ByteArray(16).also { it[15] = n.toByte() }
                // The playlist gives no IV attribute, so a player uses the media sequence number
                // as the IV. Here only its last byte is set, which matches up to piece 255 (about
                // 1024 seconds) and then wraps around.
                binary(Cipher.getInstance("AES/CBC/PKCS5Padding").apply { init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), IvParameterSpec(iv)) }
                    .doFinal(fmp4(n)))
            } ?: binary(fmp4(null))
            "wav" -> lengths.path(name).asInt(0).takeIf { it > 0 }?.let { Response("", type = "audio/wav", bytes = wav(it)) }
            "mpd" -> lengths.path("$id.wav").asInt(0).takeIf { it > 0 }?.let { Response("<?xml version=\"1.0\"?>\n" +
                "<MPD xmlns=\"urn:mpeg:dash:schema:mpd:2011\" type=\"static\" mediaPresentationDuration=\"PT${it}S\" minBufferTime=\"PT4S\">" +
                "<Period><AdaptationSet contentType=\"audio\" mimeType=\"audio/webm\"><Representation id=\"pcm\" bandwidth=\"128000\" audioSamplingRate=\"8000\">" +
                "<SegmentTemplate timescale=\"1\" duration=\"4\" startNumber=\"0\" initialization=\"$id-init.webm\" media=\"$id-\$Number\$.webm\"/>" +
                "</Representation></AdaptationSet></Period></MPD>", type = "application/dash+xml") }
            "webm" -> lengths.path("$id.wav").asInt(0).takeIf { it > 0 }?.let { seconds -> binary(webm(name.substringAfter('-').substringBefore('.'), seconds)) }
            "srt" -> meta?.let { Response("1\n00:00:01,000 --> 00:00:05,000\n${it.path("description").asText()}\n", type = "text/plain") }
            else -> null
        }
    }

    private companion object {
        /**
         * Each .mp4 is this many bytes (12 MiB, 12,582,912) of random data seeded by the id, not a
         * playable video.
         */
        const val MOVIE_SIZE = 12 shl 20
    }

    /** The WAV's PCM as WebM: `init` is the header and track, segment n a cluster of its 4 seconds, a block a second. */
    private fun webm(part: String, seconds: Int): ByteArray {
        val el = { id: Long, body: ByteArray -> BigInteger.valueOf(id).toByteArray().dropWhile { it == 0.toByte() }.toByteArray() +
            ByteBuffer.allocate(8).putLong(body.size.toLong() or (1L shl 56)).array() + body }
        val uint = { id: Long, v: Long -> el(id, ByteBuffer.allocate(8).putLong(v).array()) }
        val n = part.toIntOrNull() ?: return el(0x1A45DFA3, el(0x4282, "webm".toByteArray())) +
            byteArrayOf(0x18, 0x53, 0x80.toByte(), 0x67, 0x01) + ByteArray(7) { 0xFF.toByte() } + el(0x1549A966, uint(0x2AD7B1, 1_000_000)) +
            el(0x1654AE6B, el(0xAE, uint(0xD7, 1) + uint(0x73C5, 1) + uint(0x83, 2) + el(0x86, "A_PCM/INT/LIT".toByteArray()) +
                el(0xE1, el(0xB5, ByteBuffer.allocate(8).putDouble(8000.0).array()) + uint(0x9F, 1) + uint(0x6264, 16))))
        return el(0x1F43B675, uint(0xE7, n * 4000L) + (0 until minOf(4, seconds - n * 4)).fold(ByteArray(0)) { all, k ->
            all + el(0xA3, byteArrayOf(0x81.toByte(), (k * 1000 shr 8).toByte(), (k * 1000).toByte(), 0x80.toByte()) + ByteArray(16000)) })
    }
}

internal fun ints(vararg v: Int) = ByteBuffer.allocate(v.size * 4).apply { v.forEach { putInt(it) } }.array()

/** Fragmented MP4 of 8 kHz mono 16-bit PCM silence ('sowt'): the init segment for null, else piece n (4 one-second samples). */
internal fun fmp4(n: Int?): ByteArray {
    val box = { type: String, body: ByteArray -> ByteBuffer.allocate(8 + body.size).putInt(8 + body.size).put(type.toByteArray()).put(body).array() }
    if (n != null) {
        val moof = { offset: Int -> box("moof", box("mfhd", ints(0, n + 1)) + box("traf", box("tfhd", ints(0x020018, 1, 8000, 16000)) +
            box("tfdt", ints(1 shl 24, 0, n * 4 * 8000)) + box("trun", ints(1, 4, offset)))) }
        return moof(moof(0).size + 8) + box("mdat", ByteArray(4 * 16000))
    }
    val sowt = box("sowt", ByteArray(6) + byteArrayOf(0, 1) + ByteArray(8) + byteArrayOf(0, 1, 0, 16, 0, 0, 0, 0) + ints(8000 shl 16))
    val stbl = box("stbl", box("stsd", ints(0, 1) + sowt) + box("stts", ints(0, 0)) + box("stsc", ints(0, 0)) + box("stsz", ints(0, 0, 0)) + box("stco", ints(0, 0)))
    val minf = box("minf", box("smhd", ints(0, 0)) + box("dinf", box("dref", ints(0, 1) + box("url ", ints(1)))) + stbl)
    val mdia = box("mdia", box("mdhd", ints(0, 0, 0, 8000, 0, 0)) + box("hdlr", ints(0, 0) + "soun".toByteArray() + ByteArray(13)) + minf)
    val matrix = ints(0x10000, 0, 0, 0, 0x10000, 0, 0, 0, 0x40000000)
    return box("ftyp", "isom".toByteArray() + ints(0) + "isom".toByteArray()) + box("moov",
        box("mvhd", ints(0, 0, 0, 8000, 0, 0x10000, 0x01000000, 0, 0) + matrix + ByteArray(24) + ints(2)) +
        box("trak", box("tkhd", ints(3, 0, 0, 1, 0, 0, 0, 0, 0, 0x01000000) + matrix + ints(0, 0)) + mdia) +
        box("mvex", box("trex", ints(0, 1, 1, 0, 0, 0))))
}

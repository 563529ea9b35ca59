// Stand-in for a Stremio add-on: manifest, catalogs (search and paging), meta, streams and subtitles, from stubs/data/addon.json.
package io.github.zenvevio.standin

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import java.net.URLDecoder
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
 * `{id}.m3u8` (AES-128 pieces `{id}-{n}.ts`, key `{id}.key`), `{id}.srt` and
 * `{id}.wav` (silence, as long as the data's `media` says).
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
            "m3u8" -> Response("#EXTM3U\n#EXT-X-TARGETDURATION:4\n#EXT-X-MEDIA-SEQUENCE:0\n#EXT-X-KEY:METHOD=AES-128,URI=\"$id.key\"\n" +
                (0 until PIECES).joinToString("") { "#EXTINF:4,\n$id-$it.ts\n" } + "#EXT-X-ENDLIST\n", type = "application/vnd.apple.mpegurl")
            "key" -> binary(key)
            "ts" -> name.substringAfter('-').substringBefore('.').toInt().let { n ->
                val iv = ByteArray(16).also { it[15] = n.toByte() }
                binary(Cipher.getInstance("AES/CBC/PKCS5Padding").apply { init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), IvParameterSpec(iv)) }
                    .doFinal(Random(name.hashCode()).nextBytes(PIECE_SIZE)))
            }
            "wav" -> lengths.path(name).asInt(0).takeIf { it > 0 }?.let { Response("", type = "audio/wav", bytes = wav(it)) }
            "srt" -> meta?.let { Response("1\n00:00:01,000 --> 00:00:05,000\n${it.path("description").asText()}\n", type = "text/plain") }
            else -> null
        }
    }

    private companion object {
        const val MOVIE_SIZE = 12 shl 20
        const val PIECES = 4
        const val PIECE_SIZE = 256 shl 10
    }
}

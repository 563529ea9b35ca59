// Stand-in for a Stremio add-on: manifest, catalogs (search and paging), meta, streams and subtitles, from stubs/data/addon.json.
package io.github.zenvevio.standin

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.node.ObjectNode
import java.net.URLDecoder
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * `/manifest.json`; `/catalog/{type}/{id}[/{extra}].json` with `search=` and `skip=` extras, 20 a
 * page; `/meta/{type}/{id}.json`; `/stream/{type}/{id}.json` and `/subtitles/{type}/{id}.json`,
 * where an episode id `{meta}:{season}:{episode}` falls back to the title's own list; `/media/{file}` plays a
 * stream named by a path.
 */
class StremioAddonStandIn : StandInServer("addon", "cs.stremio.addon", "stubs/data/addon.json") {
    private val mapper = ObjectMapper()

    override fun handle(request: Request): Response? {
        val data = mapper.readTree(dataText())
        val parts = request.path.trim('/').removeSuffix(".json").split('/').map { URLDecoder.decode(it, "UTF-8") }
        val metas = data.path("metas").filter { parts.size < 2 || it.path("type").asText() == parts[1] }
        val out = mapper.createObjectNode()
        when (parts[0]) {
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
                // A url given as a path is served here (`/media/...`).
                out.putArray(if (parts[0] == "stream") "streams" else "subtitles").addAll(list.map { s ->
                    if (!s.path("url").asText().startsWith("/")) s
                    else s.deepCopy<ObjectNode>().put("url", "http://" + request.headers["host"] + s.path("url").asText())
                })
            }
            // A silent WAV as long as the data file's `media` entry says (seconds).
            "media" -> return Response("", type = "audio/wav", bytes = wav(data.path("media").path(parts[1]).asInt(0).takeIf { it > 0 } ?: return null))
            else -> return null
        }
        return Response(mapper.writeValueAsString(out))
    }

    /** 8 kHz mono 16-bit PCM of silence. */
    private fun wav(seconds: Int): ByteArray {
        val size = seconds * 16000
        return ByteBuffer.allocate(44 + size).order(ByteOrder.LITTLE_ENDIAN).put("RIFF".toByteArray()).putInt(36 + size)
            .put("WAVEfmt ".toByteArray()).putInt(16).putShort(1).putShort(1).putInt(8000).putInt(16000).putShort(2).putShort(16)
            .put("data".toByteArray()).putInt(size).array()
    }
}

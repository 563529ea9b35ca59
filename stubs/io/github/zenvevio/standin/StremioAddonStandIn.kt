// Stand-in for a Stremio add-on: manifest, catalogs (search and paging), meta, streams and subtitles, from stubs/data/addon.json.
package io.github.zenvevio.standin

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import java.net.URLDecoder

/**
 * `/manifest.json`; `/catalog/{type}/{id}[/{extra}].json` with `search=` and `skip=` extras, 20 a
 * page; `/meta/{type}/{id}.json`; `/stream/{type}/{id}.json` and `/subtitles/{type}/{id}.json`,
 * where an episode id `{meta}:{season}:{episode}` falls back to the title's own list.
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
                out.putArray(if (parts[0] == "stream") "streams" else "subtitles").addAll(list.toList())
            }
            else -> return null
        }
        return Response(mapper.writeValueAsString(out))
    }
}

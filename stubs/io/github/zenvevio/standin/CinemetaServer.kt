// Stand-in for Cinemeta, the Stremio metadata add-on (the `cs.subtitles.meta` setting): title
// pages by IMDb id and catalog searches, answered from stubs/data/cinemeta.json.
package io.github.zenvevio.standin

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import java.net.URLDecoder

class CinemetaServer : StandInServer("cinemeta", "cs.subtitles.meta", "stubs/data/cinemeta.json") {
    private val json = ObjectMapper()

    override fun handle(request: Request): Response? {
        val metas = json.readTree(dataText())["metas"].toList()
        val parts = request.path.removeSuffix(".json").trim('/').split('/')
        val answer = when (parts[0]) {
            // /meta/{type}/{imdb id}.json
            "meta" -> json.createObjectNode().set<JsonNode>(
                "meta", metas.firstOrNull { it["type"].asText() == parts[1] && it["id"].asText() == parts[2] } ?: return null,
            )
            // /catalog/{type}/top/search={query}.json
            "catalog" -> {
                val query = URLDecoder.decode(parts.getOrNull(3)?.removePrefix("search=").orEmpty(), "UTF-8").lowercase()
                json.createObjectNode().set<JsonNode>("metas", json.createArrayNode().addAll(
                    metas.filter { it["type"].asText() == parts[1] && it["name"].asText().lowercase().contains(query) },
                ))
            }
            else -> return null
        }
        return Response(json.writeValueAsString(answer))
    }
}

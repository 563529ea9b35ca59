// Stand-in for TMDB's API (the `cs.tmdb` setting): search, find by IMDb id, title details and their external ids,
// answered from the titles in stubs/data/tmdb.json. Keys not listed there get a 401, as TMDB does.
package io.github.zenvevio.standin

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.node.ObjectNode

class TmdbServer : StandInServer("tmdb", "cs.tmdb", "stubs/data/tmdb.json") {
    private val json = ObjectMapper()

    override fun handle(request: Request): Response? {
        val data = json.readTree(dataText())
        val key = request.query["api_key"] ?: request.headers["authorization"]?.removePrefix("Bearer ")
        if (data["keys"].none { it.asText() == key }) return Response("""{"status_code":7}""", 401)
        val titles = data["titles"].toList()
        val parts = request.path.trim('/').split('/')
        val answer: JsonNode = when {
            // TMDB answers configuration with image settings and a change_keys array; this stub
            // gives only change_keys, as the number 0.
            parts[0] == "configuration" -> json.createObjectNode().put("change_keys", 0)
            // Search here returns one unpaged results list, without TMDB's page, total_pages and
            // total_results.
            parts[0] == "search" -> results(titles.filter { matches(it, parts[1], request.query) }.map(::summary))
            parts[0] == "find" -> json.createObjectNode().apply {
                val hits = titles.filter { it["imdb_id"]?.asText() == parts[1] }
                set<JsonNode>("movie_results", list(hits.filter { it["media_type"].asText() == "movie" }.map(::summary)))
                set<JsonNode>("tv_results", list(hits.filter { it["media_type"].asText() == "tv" }.map(::summary)))
            }
            parts.size == 2 -> details(titles, parts[0], parts[1].toIntOrNull()) ?: return null
            parts.size == 3 && parts[2] == "external_ids" -> details(titles, parts[0], parts[1].toIntOrNull())?.get("external_ids") ?: return null
            else -> return null
        }
        return Response(json.writeValueAsString(answer))
    }

    private fun matches(t: JsonNode, kind: String, q: Map<String, String>): Boolean {
        if (kind != "multi" && t["media_type"].asText() != kind) return false
        // as TMDB, every word of the query is in the name, or is the year ("Dune 2021")
        val words = q["query"].orEmpty().lowercase().split(' ').filter { it.isNotBlank() }
        val names = listOf("title", "name", "original_title", "original_name").mapNotNull { t[it]?.asText()?.lowercase() }
        val year = q["year"] ?: q["first_air_date_year"]
        val date = (t["release_date"] ?: t["first_air_date"])?.asText().orEmpty()
        // As on TMDB, titles marked adult are found only with include_adult=true.
        if (t["adult"]?.asBoolean() == true && q["include_adult"] != "true") return false
        return names.any { n -> words.all { n.contains(it) || date.startsWith(it) } } && (year == null || date.startsWith(year))
    }

    private fun summary(t: JsonNode): JsonNode = (t.deepCopy<ObjectNode>()).apply {
        remove(listOf("credits", "videos", "images", "imdb_id", "similar_ids", "seasons", "last_episode_to_air"))
    }

    private fun details(titles: List<JsonNode>, type: String, id: Int?): JsonNode? {
        val t = titles.firstOrNull { it["media_type"].asText() == type && it["id"].asInt() == id } ?: return null
        // Details always carry external_ids and similar here; TMDB adds them only on request
        // through append_to_response.
        return t.deepCopy<ObjectNode>().apply {
            set<JsonNode>("external_ids", json.createObjectNode().put("imdb_id", t["imdb_id"]?.asText().orEmpty()))
            val similar = t["similar_ids"]?.map { it.asInt() }.orEmpty()
            set<JsonNode>("similar", results(titles.filter { it["id"].asInt() in similar }.map(::summary)))
        }
    }

    private fun list(items: List<JsonNode>) = json.createArrayNode().addAll(items)
    private fun results(items: List<JsonNode>) = json.createObjectNode().apply { set<JsonNode>("results", list(items)) }
}

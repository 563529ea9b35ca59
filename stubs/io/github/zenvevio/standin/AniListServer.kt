// Stand-in for AniList's GraphQL API (the `cs.anilist` setting): the Media query by search text or
// by id, answered from stubs/data/anilist.json with the fields the query asks for; the signed-in
// Viewer's name from the data file; SaveMediaListEntry mutations, kept in memory by argument name and printed.
package io.github.zenvevio.standin

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.node.ObjectNode

class AniListServer : StandInServer("anilist", "cs.anilist", "stubs/data/anilist.json") {
    private val json = ObjectMapper()
    /** The list entries the app saved: the mutation's arguments (mediaId, progress, status) with their values. */
    val saved = java.util.Collections.synchronizedList(ArrayList<Map<String, String>>())

    override fun handle(request: Request): Response? {
        if (request.method != "POST") return null
        val body = json.readTree(request.body)
        val query = body["query"].asText()
        val vars = body["variables"]
        val root = json.createObjectNode()
        if (request.headers["authorization"] != null && "Viewer" in query) {
            root.putObject("data").set<JsonNode>("Viewer", json.readTree(dataText())["viewer"])
            return Response(json.writeValueAsString(root))
        }
        if (request.headers["authorization"] != null && "SaveMediaListEntry(" in query) {
            // Each argument names its variable, as in progress:$p.
            val args = Regex("""(\w+):\${'$'}(\w+)""").findAll(query.substringAfter("SaveMediaListEntry("))
                .associate { it.groupValues[1] to vars[it.groupValues[2]]?.asText().orEmpty() }
            saved.add(args)
            println("  (AniList stand-in: list entry saved $args)")
            root.putObject("data").putObject("SaveMediaListEntry").put("id", saved.size)
            return Response(json.writeValueAsString(root))
        }
        val media = json.readTree(dataText())["media"].toList()
        // The one variable is either the search text or the id, whatever the query names it.
        val value = vars.fields().asSequence().firstOrNull()?.value
        val hit = media.firstOrNull { m ->
            if (value?.isInt == true) m["id"].asInt() == value.asInt()
            else listOf("romaji", "english").any { m["title"]?.get(it)?.asText()?.contains(value?.asText().orEmpty(), true) == true }
        }
        // Only the fields named inside Media { ... } are answered.
        val asked = Regex("""\b[A-Za-z]+\b""").findAll(query.substringAfter("Media(").substringAfter('{')).map { it.value }.toSet()
        val answer = hit?.let { (it.deepCopy<ObjectNode>()).retain(asked) }
        root.putObject("data").set<JsonNode>("Media", answer)
        return Response(json.writeValueAsString(root))
    }
}

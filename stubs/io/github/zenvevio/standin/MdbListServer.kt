// Stand-in for MDBList (`cs.mdblist`): the API (a key's own lists, top lists, search, a list's items)
// and the site's public list JSON, from the data file stubs/data/mdblist.json.
package io.github.zenvevio.standin

import org.json.JSONArray
import org.json.JSONObject

class MdbListServer : StandInServer("mdblist", "cs.mdblist", "stubs/data/mdblist.json") {
    override fun handle(request: Request): Response? {
        val data = JSONObject(dataText())
        val lists = data.getJSONArray("lists").let { a -> (0 until a.length()).map { a.getJSONObject(it) } }
        val p = request.path.trim('/').split('/')
        if (p[0] != "lists") return null
        // The site's public JSON: /lists/{user}/{slug}/json, a bare array of the list's items.
        if (p.size == 4 && p[3] == "json") {
            val list = lists.firstOrNull { it.optString("user_name") == p[1] && it.optString("slug") == p[2] && !it.optBoolean("private") }
            return list?.let { Response(it.getJSONArray("items").toString()) }
        }
        // The API needs a known key.
        val user = data.getJSONObject("keys").optString(request.query["apikey"].orEmpty()).ifEmpty {
            return Response("""{"error":"Invalid API key"}""", 401)
        }
        val visible = lists.filter { !it.optBoolean("private") || it.optString("user_name") == user }
        return when {
            p.size == 2 && p[1] == "user" -> Response(summary(lists.filter { it.optString("user_name") == user }))
            p.size == 2 && p[1] == "top" ->
                Response(summary(visible.filter { !it.optBoolean("private") }.sortedByDescending { it.optInt("likes") }))
            p.size == 2 && p[1] == "search" -> {
                val q = request.query["query"].orEmpty().lowercase()
                Response(summary(visible.filter { !it.optBoolean("private") && q in it.optString("name").lowercase() }))
            }
            p.size == 3 && p[2] == "items" -> visible.firstOrNull { it.optLong("id").toString() == p[1] }?.let { list ->
                val items = list.getJSONArray("items").let { a -> (0 until a.length()).map { a.getJSONObject(it) } }
                val (shows, movies) = items.partition { it.optString("mediatype") == "show" }
                Response(JSONObject().put("movies", JSONArray(movies)).put("shows", JSONArray(shows)).toString())
            }
            else -> null
        }
    }

    /** Lists as the API shows them: their fields with the item count instead of the items. */
    private fun summary(lists: List<JSONObject>): String = JSONArray(lists.map { l ->
        JSONObject().put("id", l.optLong("id")).put("name", l.optString("name")).put("slug", l.optString("slug"))
            .put("user_name", l.optString("user_name")).put("likes", l.optInt("likes"))
            .put("private", l.optBoolean("private")).put("items", l.getJSONArray("items").length())
    }).toString()
}

// Stand-in for MDBList's public lists (mdblist.com/lists/{user}/{slug}/json): each list of the data file
// is a genre filter over its titles, answered in MDBList's item shape.
package io.github.zenvevio.standin

import org.json.JSONArray
import org.json.JSONObject

class MdbListServer : StandInServer("mdblist", "cs.mdblist", "stubs/data/cinemeta.json") {
    override fun handle(request: Request): Response? {
        val p = request.path.trim('/').split('/')
        if (p.size != 4 || p[0] != "lists" || p[3] != "json") return null
        val data = TitleCatalog(dataText())
        val list = TitleCatalog.run { data.root.optJSONArray("mdblists").objects() }
            .firstOrNull { it.optString("user") == p[1] && it.optString("slug") == p[2] } ?: return null
        val items = data.metas.filter { m -> data.genres(m).any { it.equals(list.optString("genre"), true) } }
            .sortedByDescending { it.optString("imdbRating").toDoubleOrNull() ?: 0.0 }.take(list.optInt("limit", 10))
            .map {
                JSONObject().put("imdb_id", it.optString("id")).put("title", it.optString("name"))
                    .put("mediatype", if (it.optString("type") == "series") "show" else "movie")
                    .put("release_year", it.optString("releaseInfo").take(4).toIntOrNull() ?: 0)
            }
        return Response(JSONArray(items).toString())
    }
}

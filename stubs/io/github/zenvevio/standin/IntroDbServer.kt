// Stand-in for TheIntroDB (`cs.introdb`): a title's intro, recap and credits times by TMDB or
// IMDb id, season and episode, from stubs/data/introdb.json.
package io.github.zenvevio.standin

import org.json.JSONArray
import org.json.JSONObject

class IntroDbServer : StandInServer("introdb", "cs.introdb", "stubs/data/introdb.json") {
    override fun handle(request: Request): Response? {
        if (request.path != "/media") return null
        val q = request.query
        val media = JSONObject(dataText()).getJSONArray("media")
        val hit = (0 until media.length()).map { media.getJSONObject(it) }.firstOrNull {
            (q["tmdb_id"]?.let { id -> it.optString("tmdb_id") == id } ?: (it.optString("imdb_id") == q["imdb_id"])) &&
                (q["season"] == null || it.optInt("season") == q["season"]!!.toInt()) &&
                (q["episode"] == null || it.optInt("episode") == q["episode"]!!.toInt())
        } ?: return Response("""{"error":"not found"}""", 404)
        val out = JSONObject()
        for (kind in listOf("intro", "recap", "credits")) out.put(kind, hit.optJSONArray(kind) ?: JSONArray())
        return Response(out.toString())
    }
}

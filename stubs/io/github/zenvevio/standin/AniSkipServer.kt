// Stand-in for AniSkip (`cs.aniskip`): the skip times of one MyAnimeList id and episode,
// from stubs/data/aniskip.json.
package io.github.zenvevio.standin

import org.json.JSONArray
import org.json.JSONObject

class AniSkipServer : StandInServer("aniskip", "cs.aniskip", "stubs/data/aniskip.json") {
    override fun handle(request: Request): Response? {
        val m = Regex("""^/v2/skip-times/(\d+)/(\d+)$""").find(request.path) ?: return null
        val entries = JSONObject(dataText()).getJSONArray("entries")
        val results = JSONArray()
        (0 until entries.length()).map { entries.getJSONObject(it) }.filter {
            it.getInt("malId") == m.groupValues[1].toInt() && it.getInt("episode") == m.groupValues[2].toInt()
        }.forEach {
            results.put(JSONObject().put("skipType", it.getString("skipType"))
                .put("interval", JSONObject().put("startTime", it.getDouble("startTime")).put("endTime", it.getDouble("endTime"))))
        }
        return Response(JSONObject().put("found", results.length() > 0).put("results", results).toString())
    }
}

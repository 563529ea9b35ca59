// Stand-in for ESPN's scoreboard header and match summary API (`cs.espn`), answering from a data file.
package io.github.zenvevio.standin

import org.json.JSONArray
import org.json.JSONObject

/**
 * `/apis/v2/scoreboard/header?sport=S&league=L` gives the sports of the data file whose slug is S,
 * with only league L when one is named; `/apis/site/v2/sports/S/all/summary?event=ID` gives the
 * summary filed under that event id.
 */
class EspnStandIn : StandInServer("espn", "cs.espn", "stubs/data/espn.json") {
    override fun handle(request: Request): Response? {
        val data = JSONObject(dataText())
        if (request.path == "/apis/v2/scoreboard/header") {
            val sport = request.query["sport"]
            val league = request.query["league"]
            val sports = JSONArray()
            val all = data.getJSONArray("sports")
            for (i in 0 until all.length()) {
                val s = all.getJSONObject(i)
                if (s.optString("slug") != sport) continue
                val leagues = JSONArray()
                val ls = s.getJSONArray("leagues")
                for (j in 0 until ls.length()) {
                    val l = ls.getJSONObject(j)
                    if (league == null || l.optString("slug") == league) leagues.put(l)
                }
                sports.put(JSONObject(s.toString()).put("leagues", leagues))
            }
            return Response(JSONObject().put("sports", sports).toString())
        }
        if (request.path.startsWith("/apis/site/v2/sports/") && request.path.endsWith("/all/summary")) {
            val summary = data.getJSONObject("summaries").optJSONObject(request.query["event"].orEmpty()) ?: return null
            return Response(summary.toString())
        }
        return null
    }
}

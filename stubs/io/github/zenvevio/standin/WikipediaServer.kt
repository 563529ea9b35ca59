// Stand-in for Wikipedia's search API: film and series pages ("Name (2015 film)", "Name (TV series)")
// made from the data file's titles, searched by words and by their infobox template.
package io.github.zenvevio.standin

import org.json.JSONArray
import org.json.JSONObject

class WikipediaServer : StandInServer("wikipedia", "cs.wikipedia", "stubs/data/cinemeta.json") {
    override fun handle(request: Request): Response? {
        if (request.path != "/w/api.php" || request.query["list"] != "search") return null
        val search = request.query["srsearch"].orEmpty()
        val template = Regex("hastemplate:\"([^\"]+)\"").find(search)?.groupValues?.get(1)
        val series = template?.contains("television", true)
        val hits = TitleCatalog(dataText()).matching(TitleCatalog.words(search.substringBefore("hastemplate:")))
            .filter { series == null || (it.optString("type") == "series") == series }
            .take(request.query["srlimit"]?.toIntOrNull() ?: 10)
            .map { JSONObject().put("title", it.optString("name") + if (it.optString("type") == "series") " (TV series)" else " (${it.optString("releaseInfo").take(4)} film)") }
        return Response(JSONObject().put("query", JSONObject().put("search", JSONArray(hits))).toString())
    }
}

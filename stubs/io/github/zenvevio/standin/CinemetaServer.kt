// Stand-in for Cinemeta (Stremio's metadata add-on): manifest, catalogs by genre/sort/search/skip and
// meta by id, computed from stubs/data/cinemeta.json. Page size: setting standin.cinemeta.page (100).
package io.github.zenvevio.standin

import org.json.JSONArray
import org.json.JSONObject

class CinemetaServer : StandInServer("cinemeta", "cs.subtitles.meta", "stubs/data/cinemeta.json") {
    override fun handle(request: Request): Response? {
        val data = TitleCatalog(dataText())
        val path = request.path.removeSuffix(".json").trim('/').split('/')
        return when (path.firstOrNull()) {
            "manifest" -> Response(data.root.getJSONObject("manifest").toString())
            "catalog" -> catalog(data, path.getOrNull(1) ?: return null, path.getOrNull(2) ?: return null, path.getOrNull(3).orEmpty())
            "meta" -> data.metas.firstOrNull { it.optString("type") == path.getOrNull(1) && it.optString("id") == path.getOrNull(2) }
                ?.let { Response(JSONObject().put("meta", it).toString()) }
            else -> null
        }
    }

    private fun catalog(data: TitleCatalog, type: String, id: String, extras: String): Response {
        val extra = extras.split('&').filter { '=' in it }.associate { java.net.URLDecoder.decode(it.substringBefore('='), "UTF-8") to java.net.URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        var list = data.metas.filter { it.optString("type") == type }
        extra["genre"]?.let { g -> list = list.filter { m -> data.genres(m).any { it.equals(g, true) } || m.optString("releaseInfo").startsWith(g) } }
        extra["search"]?.let { q -> list = list.filter { m -> TitleCatalog.words(q).all { m.optString("name").contains(it, true) } } }
        if (id == "imdbRating") list = list.sortedByDescending { it.optString("imdbRating").toDoubleOrNull() ?: 0.0 }
        val size = System.getProperty("standin.cinemeta.page")?.toIntOrNull() ?: 100
        val page = list.drop(extra["skip"]?.toIntOrNull() ?: 0).take(size)
        return Response(JSONObject().put("metas", JSONArray(page)).toString())
    }
}

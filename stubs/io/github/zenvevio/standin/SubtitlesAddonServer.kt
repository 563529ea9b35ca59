// Stand-in for the OpenSubtitles Stremio add-on (`cs.subtitles.addon`): lists a title's subtitles
// by IMDb id (and season:episode) and serves their files, all from stubs/data/subtitles.json.
package io.github.zenvevio.standin

import org.json.JSONArray
import org.json.JSONObject

class SubtitlesAddonServer : StandInServer("subtitles", "cs.subtitles.addon", "stubs/data/subtitles.json") {
    override fun handle(request: Request): Response? {
        val data = JSONObject(dataText())
        val subs = data.getJSONArray("subtitles")
        val all = (0 until subs.length()).map { subs.getJSONObject(it) }
        // A path with Stremio's extra-arguments segment (videoHash, filename) matches neither
        // pattern and gets null here, while the real add-on still lists that title's subtitles.
        Regex("""^/subtitles/(movie|series)/([^/]+)\.json$""").find(request.path)?.let { m ->
            val parts = m.groupValues[2].split(':')
            val base = "http://${request.headers["host"]}"
            val out = JSONArray()
            all.filter {
                it.getString("imdb") == parts[0] &&
                    (parts.size < 3 || (it.optInt("season") == parts[1].toInt() && it.optInt("episode") == parts[2].toInt()))
            }.forEach {
                out.put(JSONObject().put("id", it.getString("id")).put("lang", it.getString("lang"))
                    .put("url", "$base/file/${it.getString("id")}.srt"))
            }
            return Response(JSONObject().put("subtitles", out).toString())
        }
        Regex("""^/file/([^/]+)\.srt$""").find(request.path)?.let { m ->
            val sub = all.firstOrNull { it.getString("id") == m.groupValues[1] } ?: return null
            return Response(sub.getString("text"), type = "application/x-subrip")
        }
        return null
    }
}

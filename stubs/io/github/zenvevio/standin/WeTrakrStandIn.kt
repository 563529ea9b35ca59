// Plain stand-in for the WeTrakr sign-in and sync service (setting cs.wetrakr): device codes that are approved on
// their first poll, tokens it handed out, and the account's watched history from its data file plus the marks the
// app sends (printed), filtered by the request's `since`.
package io.github.zenvevio.standin

import java.time.Instant
import org.json.JSONArray
import org.json.JSONObject

class WeTrakrStandIn : StandInServer("wetrakr", "cs.wetrakr", "stubs/data/wetrakr.json") {
    private val tokens = HashMap<String, String>() // device code -> token
    val sent = ArrayList<JSONObject>() // items the app posted, each stamped watched_at
    /** The last now-playing report (/scrobble/<action>), with its action. */
    @Volatile var nowPlaying: JSONObject? = null

    @Synchronized
    override fun handle(request: Request): Response? {
        when (request.path) {
            "/oauth/device/code" -> {
                val n = tokens.size + 1
                tokens["device$n"] = "token$n"
                return Response(JSONObject().put("device_code", "device$n").put("user_code", "WT-$n")
                    .put("verification_url", "https://wetrakr.com/activate").put("expires_in", 600).put("interval", 1).toString())
            }
            "/oauth/device/token" -> return tokens[JSONObject(request.body).optString("device_code")]
                ?.let { Response(JSONObject().put("access_token", it).toString()) }
                ?: Response("""{"error":"authorization_pending"}""", 400)
        }
        if (request.headers["authorization"]?.removePrefix("Bearer ") !in tokens.values) return Response("""{"error":"unauthorized"}""", 401)
        return when {
            request.path == "/sync/tracking" && request.method == "POST" -> {
                val body = JSONObject(request.body); val at = Instant.now().toString()
                for (kind in listOf("movies", "shows")) body.optJSONArray(kind)?.let { a ->
                    for (i in 0 until a.length()) sent.add(stamp(a.getJSONObject(i), at).put("kind", kind))
                        .also { println("  (WeTrakr stand-in: marked watched ${a.getJSONObject(i)})") }
                }
                Response("""{"ok":true}""")
            }
            request.path == "/sync/tracking" -> Response(history(request.query["since"].orEmpty()).toString())
            request.path.startsWith("/scrobble/") -> {
                nowPlaying = JSONObject(request.body).put("action", request.path.substringAfterLast('/')); Response("{}")
            }
            else -> null
        }
    }

    /** Sets [at] on a movie and on each episode of a show. */
    private fun stamp(item: JSONObject, at: String): JSONObject {
        item.put("watched_at", at)
        val seasons = item.optJSONArray("seasons") ?: return item
        for (i in 0 until seasons.length()) seasons.getJSONObject(i).optJSONArray("episodes")?.let { e ->
            for (j in 0 until e.length()) e.getJSONObject(j).put("watched_at", at)
        }
        return item
    }

    /** Everything watched after [since] (ISO instants compare as text): movies, and shows with just those episodes. */
    private fun history(since: String): JSONObject {
        val data = JSONObject(dataText())
        val out = JSONObject().put("movies", JSONArray()).put("shows", JSONArray())
        val items = listOf("movies", "shows").flatMap { k -> data.optJSONArray(k)?.let { a -> (0 until a.length()).map { k to a.getJSONObject(it) } }.orEmpty() } +
            sent.map { it.getString("kind") to it }
        for ((kind, item) in items) {
            val seasons = item.optJSONArray("seasons")
            if (seasons == null) { if (item.optString("watched_at") > since) out.getJSONArray(kind).put(item); continue }
            val kept = JSONArray()
            for (i in 0 until seasons.length()) {
                val s = seasons.getJSONObject(i); val eps = s.optJSONArray("episodes") ?: continue
                val newer = JSONArray((0 until eps.length()).map { eps.getJSONObject(it) }.filter { it.optString("watched_at") > since })
                if (newer.length() > 0) kept.put(JSONObject().put("number", s.getInt("number")).put("episodes", newer))
            }
            if (kept.length() > 0) out.getJSONArray(kind).put(JSONObject(item.toString()).put("seasons", kept))
        }
        return out
    }
}

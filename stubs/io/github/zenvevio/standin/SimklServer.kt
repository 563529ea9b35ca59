// Stand-in for Simkl's API (the `cs.simkl` setting): device-PIN sign-in (a PIN asked for with an app ID is approved on
// its first poll), the signed-in user's name from stubs/data/simkl.json, and the watched history the app sends
// (/sync/history: movies, shows and anime, kept in memory and printed).
package io.github.zenvevio.standin

import org.json.JSONObject

class SimklServer : StandInServer("simkl", "cs.simkl", "stubs/data/simkl.json") {
    private val pins = HashMap<String, String>() // user code -> the app ID that asked for it
    private val tokens = HashSet<String>()
    /** The history items the app sent, each with its list (movies, shows or anime). */
    val sent = ArrayList<JSONObject>()

    @Synchronized
    override fun handle(request: Request): Response? {
        val path = request.path.trim('/')
        if (path == "oauth/pin") {
            val app = request.query["client_id"].orEmpty().ifBlank { return Response("""{"error":"client_id_failed"}""", 400) }
            val code = "SK${pins.size + 1}".also { pins[it] = app }
            return Response(JSONObject().put("result", "OK").put("user_code", code).put("verification_url", "https://simkl.com/pin")
                .put("expires_in", 900).put("interval", 1).toString())
        }
        if (path.startsWith("oauth/pin/")) {
            if (pins[path.substringAfterLast('/')] != request.query["client_id"]) return Response("""{"result":"KO","message":"Wrong PIN"}""")
            val token = "simkl-token-${tokens.size + 1}".also { tokens += it }
            return Response(JSONObject().put("result", "OK").put("access_token", token).toString())
        }
        if (request.headers["authorization"]?.removePrefix("Bearer ") !in tokens || request.headers["simkl-api-key"] !in pins.values)
            return Response("""{"error":"user_token_failed"}""", 401)
        return when (path) {
            "users/settings" -> Response(JSONObject().put("user", JSONObject(dataText()).getJSONObject("user")).toString())
            "sync/history" -> {
                val body = JSONObject(request.body)
                val added = JSONObject()
                for (list in listOf("movies", "shows", "anime")) body.optJSONArray(list)?.let { a ->
                    for (i in 0 until a.length()) a.getJSONObject(i).let { item ->
                        println("  (Simkl stand-in: history added to $list $item)")
                        sent.add(item.put("list", list))
                    }
                    added.put(list, a.length())
                }
                Response(JSONObject().put("added", added).toString(), 201)
            }
            else -> null
        }
    }
}

// Stand-in for MyAnimeList, one instance per host setting as the service has two: its sign-in (`cs.mal.oauth`:
// the PKCE code exchange, a token for any code sent with its verifier) and its API (`cs.mal.api`: the signed-in
// user's name and each anime's episode count from stubs/data/mal.json; the list updates the app sends, kept in
// memory and printed).
package io.github.zenvevio.standin

import java.net.URLDecoder
import org.json.JSONObject

class MalServer(property: String) : StandInServer("mal", property, "stubs/data/mal.json") {
    companion object {
        /** The tokens handed out, shared by the two hosts. */
        val tokens: MutableSet<String> = java.util.Collections.synchronizedSet(HashSet())
        /** The list updates the app saved: anime id, status and episodes watched. */
        val saved = java.util.Collections.synchronizedList(ArrayList<Map<String, String>>())
    }

    override fun handle(request: Request): Response? {
        val form = request.body.split('&').filter { '=' in it }
            .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        if (request.path == "/v1/oauth2/token" && request.method == "POST") {
            if (form["grant_type"] != "authorization_code" || form["code"].isNullOrBlank() || form["code_verifier"].isNullOrBlank())
                return Response("""{"error":"invalid_grant"}""", 400)
            val token = "mal-token-${tokens.size + 1}".also { tokens += it }
            return Response(JSONObject().put("access_token", token).put("refresh_token", "$token-refresh")
                .put("token_type", "Bearer").put("expires_in", 2_678_400).toString())
        }
        if (request.headers["authorization"]?.removePrefix("Bearer ") !in tokens) return Response("""{"error":"invalid_token"}""", 401)
        val data = JSONObject(dataText())
        val path = request.path.trim('/').split('/')
        return when {
            request.path == "/v2/users/@me" -> Response(data.getJSONObject("user").toString())
            path.size == 3 && path[1] == "anime" -> data.getJSONArray("anime").let { a -> (0 until a.length()).map(a::getJSONObject) }
                .firstOrNull { it.optString("id") == path[2] }?.let { Response(it.toString()) }
            path.size == 4 && path[3] == "my_list_status" && request.method == "PUT" -> {
                val entry = mapOf("anime" to path[2]) + form
                saved.add(entry)
                println("  (MyAnimeList stand-in: list status saved $entry)")
                Response(JSONObject(form).toString())
            }
            else -> null
        }
    }
}

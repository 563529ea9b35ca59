// Plain stand-in for the AI chat service (text.pollinations.ai): no model runs here, it answers a request
// with the data file's titles that share its words, in the JSON array shape the prompt asks for.
package io.github.zenvevio.standin

import org.json.JSONArray
import org.json.JSONObject

class AiChatServer : StandInServer("ai", "cs.ai", "stubs/data/cinemeta.json") {
    override fun handle(request: Request): Response? {
        val asked = if (request.method == "POST") {
            val messages = JSONObject(request.body).optJSONArray("messages")
            TitleCatalog.run { messages.objects() }.lastOrNull { it.optString("role") == "user" }?.optString("content").orEmpty()
        } else java.net.URLDecoder.decode(request.path.substringAfter("User:", ""), "UTF-8")
        val titles = JSONArray(TitleCatalog(dataText()).matching(TitleCatalog.words(asked)).take(15).map {
            JSONObject().put("title", it.optString("name")).put("year", it.optString("releaseInfo").take(4).toIntOrNull())
                .put("type", if (it.optString("type") == "series") "series" else "movie")
        }).toString()
        if (request.method != "POST") return Response(titles, type = "text/plain")
        return Response(JSONObject().put("choices", JSONArray().put(JSONObject().put("message", JSONObject().put("role", "assistant").put("content", titles)))).toString())
    }
}

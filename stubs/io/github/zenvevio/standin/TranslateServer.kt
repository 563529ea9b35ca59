// Stand-in for the translate endpoint (`cs.translate.base`): translates each line of the posted
// text word by word with the dictionary for the target language in stubs/data/translate.json,
// answering in the service's nested-array shape.
package io.github.zenvevio.standin

import java.net.URLDecoder
import org.json.JSONArray
import org.json.JSONObject

class TranslateServer : StandInServer("translate", "cs.translate.base", "stubs/data/translate.json") {
    override fun handle(request: Request): Response? {
        if (request.path != "/translate_a/single" || request.method != "POST") return null
        val words = JSONObject(dataText()).optJSONObject(request.query["tl"] ?: "") ?: return Response("""{"error":"unknown language"}""", 400)
        val q = request.body.split('&').firstOrNull { it.startsWith("q=") }?.let { URLDecoder.decode(it.substring(2), "UTF-8") } ?: ""
        val segments = JSONArray()
        val lines = q.split('\n')
        lines.forEachIndexed { i, line ->
            val out = line.replace(Regex("""\p{L}+""")) { m ->
                val t = words.optString(m.value.lowercase(), m.value)
                if (m.value.first().isUpperCase()) t.replaceFirstChar { it.uppercase() } else t
            }
            val nl = if (i < lines.size - 1) "\n" else ""
            segments.put(JSONArray().put(out + nl).put(line + nl).put(JSONObject.NULL).put(JSONObject.NULL))
        }
        return Response(JSONArray().put(segments).put(JSONObject.NULL).put("en").toString())
    }
}

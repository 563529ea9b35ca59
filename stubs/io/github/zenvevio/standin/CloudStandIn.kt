// A plain stand-in for the cloud backup's sign-in and storage service (setting `cs.cloud`):
// device-code sign-in, then listing, uploading, downloading and deleting one account's backup
// files. Accounts and the files already stored come from stubs/data/cloud.json; uploads live in
// memory. A user "enters the code" by posting it to /device.
package io.github.zenvevio.standin

import org.json.JSONArray
import org.json.JSONObject
import java.time.Instant
import java.util.UUID

class CloudStandIn : StandInServer("cloud", "cs.cloud", "stubs/data/cloud.json") {
    private class Code(val device: String, val user: String, var email: String? = null)

    private var data: JSONObject? = null
    private val codes = mutableListOf<Code>()
    private val tokens = mutableMapOf<String, String>()

    @Synchronized
    override fun handle(request: Request): Response? {
        val d = data ?: JSONObject(dataText()).also { data = it }
        val files = d.getJSONArray("files")
        val form = request.body.split('&').filter { '=' in it }
            .associate { java.net.URLDecoder.decode(it.substringBefore('='), "UTF-8") to java.net.URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        val p = request.path
        when {
            p == "/oauth2/device/code" -> {
                val code = Code(UUID.randomUUID().toString(), UUID.randomUUID().toString().take(8).uppercase())
                codes += code
                val base = System.getProperty(property)
                return Response(JSONObject().put("device_code", code.device).put("user_code", code.user)
                    .put("verification_url", "$base/device").put("expires_in", 1800).put("interval", d.optInt("interval", 5)).toString())
            }
            p == "/device" && request.method == "POST" -> {
                val email = form["email"] ?: d.getJSONArray("accounts").getJSONObject(0).getString("email")
                val code = codes.firstOrNull { it.user == form["user_code"] } ?: return Response("Unknown code", 400, "text/plain")
                code.email = email
                return Response("Done: you can go back to the app", 200, "text/plain")
            }
            p == "/oauth2/token" -> {
                val email = when (form["grant_type"]) {
                    "refresh_token" -> tokens[form["refresh_token"]] ?: return Response("""{"error":"invalid_grant"}""", 400)
                    else -> {
                        val code = codes.firstOrNull { it.device == form["device_code"] } ?: return Response("""{"error":"invalid_grant"}""", 400)
                        code.email ?: return Response("""{"error":"authorization_pending"}""", 428)
                    }
                }
                val access = UUID.randomUUID().toString()
                val refresh = form["refresh_token"] ?: UUID.randomUUID().toString()
                tokens[access] = email
                tokens[refresh] = email
                return Response(JSONObject().put("access_token", access).put("refresh_token", refresh).put("expires_in", 3600).toString())
            }
        }
        val email = tokens[request.headers["authorization"]?.removePrefix("Bearer ")] ?: return Response("""{"error":{"message":"Invalid credentials"}}""", 401)
        val mine = (0 until files.length()).map { files.getJSONObject(it) }.filter { it.optString("owner") == email }
        val id = p.substringAfter("/files/", "").ifBlank { null }
        val file = id?.let { i -> mine.firstOrNull { it.getString("id") == i } }
        return when {
            p == "/drive/v3/about" -> Response(JSONObject().put("user", JSONObject().put("emailAddress", email)).toString())
            p == "/drive/v3/files" -> {
                // Only `appProperties has { key='k' and value='v' }` terms of the query filter.
                val terms = Regex("""key='([^']*)' and value='([^']*)'""").findAll(request.query["q"].orEmpty()).map { it.groupValues[1] to it.groupValues[2] }.toList()
                val hits = mine.filter { f -> terms.all { (k, v) -> f.optJSONObject("appProperties")?.optString(k) == v } }
                Response(JSONObject().put("files", JSONArray(hits.map { JSONObject(it.toString()).apply { remove("content"); remove("owner") } })).toString())
            }
            id != null && file == null -> null
            request.method == "DELETE" -> {
                (0 until files.length()).firstOrNull { files.getJSONObject(it) === file }?.let { files.remove(it) }
                Response("", 204)
            }
            request.method == "GET" && file != null -> Response(file.getString("content"))
            p.startsWith("/upload/drive/v3/files") -> {
                // multipart/related: the metadata part, then the content part.
                val boundary = request.headers["content-type"].orEmpty().substringAfter("boundary=").trim('"')
                val parts = request.body.split("--$boundary").map { it.substringAfter("\r\n\r\n", "").removeSuffix("\r\n") }
                val meta = JSONObject(parts[1])
                val target = file ?: JSONObject().put("id", UUID.randomUUID().toString()).put("owner", email).also { files.put(it) }
                meta.optJSONObject("appProperties")?.let { target.put("appProperties", it) }
                target.put("name", meta.optString("name", target.optString("name"))).put("content", parts[2])
                    .put("modifiedTime", Instant.now().toString())
                Response(JSONObject().put("id", target.getString("id")).toString())
            }
            else -> null
        }
    }
}

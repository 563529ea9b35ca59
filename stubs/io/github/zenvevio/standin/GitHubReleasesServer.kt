// Stand-in for the GitHub releases API (`cs.github.api`): a repository's latest release or a release
// by tag, and the download of its assets, from the data file stubs/data/releases.json.
package io.github.zenvevio.standin

import java.security.MessageDigest
import org.json.JSONArray
import org.json.JSONObject

class GitHubReleasesServer : StandInServer("releases", "cs.github.api", "stubs/data/releases.json") {
    override fun handle(request: Request): Response? {
        val p = request.path.trim('/').split('/')
        val releases = JSONObject(dataText()).optJSONArray("${p.getOrNull(1)}/${p.getOrNull(2)}") ?: return null
        val all = (0 until releases.length()).map { releases.getJSONObject(it) }
        // /repos/{owner}/{repo}/releases/latest, /repos/{owner}/{repo}/releases/tags/{tag}
        if (p[0] == "repos" && p.getOrNull(3) == "releases") {
            val rel = when {
                p.size == 5 && p[4] == "latest" ->
                    all.filter { !it.optBoolean("prerelease") }.maxByOrNull { it.optString("published_at") }
                p.size == 6 && p[4] == "tags" -> all.firstOrNull { it.optString("tag_name") == p[5] }
                else -> null
            } ?: return null
            return Response(described(rel, "http://${request.headers["host"]}/download/${p[1]}/${p[2]}").toString())
        }
        // /download/{owner}/{repo}/{tag}/{name}
        if (p[0] == "download" && p.size == 5) {
            val assets = all.firstOrNull { it.optString("tag_name") == p[3] }?.optJSONArray("assets") ?: return null
            val asset = (0 until assets.length()).map { assets.getJSONObject(it) }
                .firstOrNull { it.optString("name") == p[4] } ?: return null
            return Response(asset.optString("content"), type = "application/octet-stream")
        }
        return null
    }

    /** The release as the API shows it: each asset with its size, digest and download address. */
    private fun described(rel: JSONObject, downloads: String): JSONObject {
        val tag = rel.optString("tag_name")
        val assets = rel.optJSONArray("assets") ?: JSONArray()
        val shown = JSONArray()
        for (i in 0 until assets.length()) {
            val a = assets.getJSONObject(i)
            val bytes = a.optString("content").toByteArray()
            val sha = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
            shown.put(JSONObject().put("name", a.optString("name")).put("size", bytes.size)
                .put("updated_at", a.optString("updated_at", rel.optString("published_at")))
                .put("digest", "sha256:$sha").put("browser_download_url", "$downloads/$tag/${a.optString("name")}"))
        }
        // The release carries only tag_name, prerelease, published_at, html_url and assets, far
        // fewer fields than GitHub's release object. Its html_url points at this server's download
        // path, not at a web page.
        return JSONObject().put("tag_name", tag).put("prerelease", rel.optBoolean("prerelease"))
            .put("published_at", rel.optString("published_at")).put("html_url", "$downloads/$tag")
            .put("assets", shown)
    }
}

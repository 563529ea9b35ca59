// Stand-in for extension repositories: repository manifests, their plug-in lists and the `.cs3` files, from stubs/data/repositories.json
// and the stand-in plug-in's classes (stubs/plugin, built to target/standin-plugin).
package io.github.zenvevio.standin

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.node.ObjectNode
import java.io.ByteArrayOutputStream
import java.io.File
import java.security.MessageDigest
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/**
 * `/{repo}` and `/{repo}/repo.json`: the repository; `/{repo}/plugins.json`: its plug-ins (with the
 * SHA-256 of each file); `/{repo}/{internalName}.cs3`: a zip holding the plug-in's `manifest.json` and the stand-in
 * plug-in's `.class` files (setting `standin.plugin.classes`), so a manifest naming another class fails to load.
 * A repository's name is also its shortcode, so `cs.repo.shortcodes` points here.
 */
class RepositoryStandIn : StandInServer("repositories", "cs.repo.shortcodes", "stubs/data/repositories.json") {
    private val mapper = ObjectMapper()

    override fun handle(request: Request): Response? {
        val base = "http://" + request.headers["host"]
        val parts = request.path.trim('/').split('/')
        val repo = mapper.readTree(dataText()).path(parts[0]).takeIf { it.isObject } ?: return null
        val plugins = repo.path("plugins")
        return when (val file = parts.getOrNull(1) ?: "repo.json") {
            "repo.json" -> Response(mapper.writeValueAsString(mapper.createObjectNode()
                .put("name", repo.path("name").asText()).put("description", repo.path("description").asText())
                .put("manifestVersion", 1).apply { putArray("pluginLists").add("$base/${parts[0]}/plugins.json") }))
            "plugins.json" -> Response(mapper.writeValueAsString(mapper.createArrayNode().apply {
                plugins.forEach { p ->
                    val copy = (p.deepCopy<JsonNode>() as ObjectNode).put("url", "$base/${parts[0]}/${p.path("internalName").asText()}.cs3")
                        .put("repositoryUrl", "$base/${parts[0]}/repo.json").put("fileHash", sha256(cs3(p)))
                    copy.remove("manifest")
                    add(copy)
                }
            }))
            else -> plugins.firstOrNull { "${it.path("internalName").asText()}.cs3" == file }
                ?.let { Response("", type = "application/octet-stream", bytes = cs3(it)) }
        }
    }

    private fun cs3(plugin: JsonNode): ByteArray = ByteArrayOutputStream().also { out ->
        ZipOutputStream(out).use { zip ->
            zip.putNextEntry(ZipEntry("manifest.json").apply { time = 0 })
            zip.write(mapper.writeValueAsBytes(plugin.path("manifest")))
            zip.closeEntry()
            val classes = File(System.getProperty("standin.plugin.classes") ?: "target/standin-plugin")
            classes.walkTopDown().filter { it.name.endsWith(".class") }.sortedBy { it.path }.forEach {
                zip.putNextEntry(ZipEntry(it.relativeTo(classes).invariantSeparatorsPath).apply { time = 0 })
                zip.write(it.readBytes())
                zip.closeEntry()
            }
        }
    }.toByteArray()

    private fun sha256(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
}

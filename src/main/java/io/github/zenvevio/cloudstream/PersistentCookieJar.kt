/*
 * The jar reads the file lazily on first use, and an unreadable file starts it empty. Each saved
 * cookie replaces any with the same name, domain and path, and the whole file is rewritten after
 * every change. live() prunes expired cookies in place. Only persistent cookies are written, so
 * session cookies last as long as the process. Access is synchronized on the jar.
 */
package io.github.zenvevio.cloudstream

import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import org.json.JSONObject
import org.json.JSONArray
import java.io.File

/** Cookies that outlive the process: kept in memory, saved to [file] as a JSON array of Set-Cookie lines. */
class PersistentCookieJar(private val file: File) : CookieJar {
    private val cookies: MutableList<Cookie> by lazy {
        runCatching {
            val arr = JSONArray(file.readText())
            (0 until arr.length()).mapNotNull { i ->
                val o = arr.getJSONObject(i)
                // Each entry is parsed against its stored url, and entries whose url or cookie
                // line fails to parse are dropped.
                o.getString("url").toHttpUrlOrNull()?.let { Cookie.parse(it, o.getString("cookie")) }
            }.toMutableList()
        }.getOrElse { mutableListOf() }
    }

    val size: Int get() = synchronized(this) { live().size }

    @Synchronized
    override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
        for (c in cookies) {
            this.cookies.removeAll { it.name == c.name && it.domain == c.domain && it.path == c.path }
            this.cookies += c
        }
        save()
    }

    @Synchronized
    override fun loadForRequest(url: HttpUrl): List<Cookie> = live().filter { it.matches(url) }

    @Synchronized
    fun clear() { cookies.clear(); save() }

    /** The unexpired cookies; expired ones are dropped. */
    private fun live(): List<Cookie> {
        val now = System.currentTimeMillis()
        // Pruning happens on every read, so expired cookies leave memory and the file.
        cookies.removeAll { it.expiresAt < now }
        return cookies
    }

    private fun save() {
        val arr = JSONArray()
        live().filter { it.persistent }.forEach { c ->
            val host = if (c.hostOnly) c.domain else c.domain.removePrefix(".")
            arr.put(JSONObject().put("url", "https://$host${c.path}").put("cookie", c.toString()))
        }
        runCatching { file.parentFile?.mkdirs(); file.writeText(arr.toString()) }
    }
}

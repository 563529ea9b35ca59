/*
 * Loads and parses an HLS master playlist for a link and returns null on any failure. A data URL
 * is parsed from its decoded body against the referer, or a localhost base if that is blank. Other
 * links are fetched with their own headers through the shared OkHttp client.
 */
package io.github.zenvevio.cloudstream.player

import com.elvarex.cloudstream3.app
import com.elvarex.cloudstream3.utils.ExtractorLink
import io.github.zenvevio.cloudstream.DataUrl
import okhttp3.Request

internal suspend fun PlayerController.fetchMaster(link: ExtractorLink): HlsVariants.Master? {
    DataUrl.decode(link.url)?.let { body ->
        return runCatching { HlsVariants.parse(body, link.referer.orEmpty().ifBlank { "https://localhost/" }) }.getOrNull()
    }
    return runCatching {
        val request = Request.Builder().url(link.url)
            .apply {
                headersOf(link).forEach { (k, v) -> header(k, v) }
                // A link with no UA of its own gets a real browser's, not OkHttp's.
                if (headersOf(link).keys.none { it.equals("User-Agent", true) })
                    header(
                        "User-Agent",
                        "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/149.0.0.0 Safari/537.36"
                    )
            }.build()
        app.baseClient.newCall(request).execute().use { resp ->
            if (!resp.isSuccessful) return@use null
            // The final URL after redirects is the base for relative variant URIs, and only the
            // first 512 KiB of characters are parsed.
            HlsVariants.parse(resp.body.string().take(512 * 1024), resp.request.url.toString())
        }
    }.getOrNull()
}

package io.github.zenvevio.cloudstream.player

import com.elvarex.cloudstream3.app
import io.github.zenvevio.cloudstream.DataUrl
import java.io.IOException
import java.net.URI
import okhttp3.Request

/**
 * Parses an HLS master playlist into its qualities and builds a copy of it that carries
 * only one of them, so playback can be held to the quality the user picks.
 *
 * A quality is identified by its height (a master may carry several variants of the
 * same height at different bitrates), and within it we keep the highest-bandwidth
 * variant.
 */
object HlsVariants {

    /**
     * Quoted values are tried first so commas inside them stay in one value, e.g.
     * CODECS="avc1.4d401f,mp4a.40.2".
     */
    private val attr = Regex("""([A-Z0-9-]+)=("[^"]*"|[^,]*)""")

    /** One quality: its height and bandwidth, the resolved URL of the variant and its
     *  original #EXT-X-STREAM-INF line. */
    data class Variant(val height: Int?, val bandwidth: Long?, val url: String, internal val info: String) {
        val label: String
            get() = when {
                height != null -> if (height >= 2160) "4K (${height}p)" else "${height}p"
                // Bandwidth is in bits per second: 2500000 shows as "2500 kbps".
                bandwidth != null -> "${bandwidth / 1000} kbps"
                else -> "Quality"
            }
    }

    data class Master(
        val variants: List<Variant>,   // one per quality, highest first
        val separateAudio: Boolean,    // true if an audio rendition with its own URI is declared via #EXT-X-MEDIA
        internal val lines: List<String>,       // trimmed original lines, for building the filtered master
        internal val base: String,
    )

    /** Parses a master playlist. Returns null when it isn't a master (a raw media
     *  playlist) or carries fewer than two qualities (nothing worth filtering to). */
    fun parse(text: String, baseUrl: String): Master? {
        if (!text.trimStart().startsWith("#EXTM3U")) return null
        val lines = text.lines().map { it.trim() }
        val raw = ArrayList<Variant>()
        var i = 0
        for (line in lines) {
            i++
            if (!line.startsWith("#EXT-X-STREAM-INF:")) continue
            // i is already one past this tag, so the search starts below it; a tag with no URI
            // after it is skipped.
            val uri = lines.drop(i).firstOrNull { it.isNotEmpty() && !it.startsWith("#") } ?: continue
            val attrs = attr.findAll(line.substringAfter(':'))
                .associate { it.groupValues[1] to it.groupValues[2].trim('"') }
            // RESOLUTION=1920x1080 gives 1080; a value without 'x' gives null.
            val height = attrs["RESOLUTION"]?.substringAfter('x', "")?.toIntOrNull()
            // Peak BANDWIDTH wins; AVERAGE-BANDWIDTH is used only when it is missing or
            // unparsable.
            val bw = attrs["BANDWIDTH"]?.toLongOrNull() ?: attrs["AVERAGE-BANDWIDTH"]?.toLongOrNull()
            raw.add(Variant(height, bw, resolve(baseUrl, uri), line))
        }
        // Several renditions can share one height (same 1080p, different bitrates).
        // Group by height (then bandwidth, for heightless streams) and keep the highest
        // bitrate of each so a quality pick always streams the best copy of that quality.
        val best = raw.groupBy { it.height ?: -(it.bandwidth ?: 0).toInt() }
            .values.map { group -> group.maxByOrNull { it.bandwidth ?: 0L }!! }
            .sortedWith(compareByDescending<Variant> { it.height ?: 0 }.thenByDescending { it.bandwidth ?: 0L })
        /**
         * One distinct quality leaves nothing to choose between.
         */
        if (best.size < 2) return null
        val separate = lines.any { it.startsWith("#EXT-X-MEDIA:") && it.contains("TYPE=AUDIO") && it.contains("URI=") }
        return Master(best, separate, lines, baseUrl)
    }

    /**
     * Builds a master playlist that carries exactly one variant: [v], with its URL
     * passed through [map]. The variant's original #EXT-X-STREAM-INF line is kept
     * verbatim. Other variants and I-frame playlists are dropped; every other tag is
     * kept, with any URI="..." attribute resolved against the base and passed through
     * [map].
     */
    fun single(m: Master, v: Variant, map: (String) -> String = { it }): String {
        val out = StringBuilder()
        for ((idx, raw) in m.lines.withIndex()) {
            if (raw.isEmpty()) continue
            when {
                raw.startsWith("#EXT-X-STREAM-INF:") -> {
                    val next = m.lines.drop(idx + 1)
                        .firstOrNull { it.isNotEmpty() && !it.startsWith("#") }
                    // Both the resolved URL and the exact info line must match, so only the chosen
                    // variant is written.
                    if (next != null && resolve(m.base, next) == v.url && raw == v.info) {
                        // Keep this variant's original info line, followed by the mapped url.
                        out.appendLine(raw).appendLine(map(v.url))
                    }
                }
                raw.startsWith("#EXT-X-I-FRAME-STREAM-INF:") -> {}
                raw.startsWith("#") -> {
                    // Relative URIs become absolute against the base before mapping, e.g.
                    // "aud/en.m3u8" under ".../a/master.m3u8" becomes ".../a/aud/en.m3u8".
                    out.appendLine(raw.replace(Regex("URI=\"([^\"]+)\"")) { m2 ->
                        val res = resolve(m.base, m2.groupValues[1])
                        "URI=\"${map(res)}\""
                    })
                }
                // Bare URI lines are dropped; the chosen variant's URL was written with its info line.
                else -> {}
            }
        }
        return out.toString()
    }

    /**
     * Fetches and parses the master playlist at [url] with [headers]; a `data:` url is parsed as
     * it is. Null when it can't be read or isn't a master.
     */
    fun fetch(url: String, headers: Map<String, String>): Master? {
        DataUrl.decode(url)?.let { return parse(it, headers["Referer"]?.ifBlank { null } ?: "https://localhost/") }
        val request = Request.Builder().url(url).apply { headers.forEach { (k, v) -> header(k, v) } }.build()
        return try {
            app.baseClient.newCall(request).execute().use { resp ->
                if (!resp.isSuccessful) null else parse(resp.body.string().take(512 * 1024), resp.request.url.toString())
            }
        } catch (e: IOException) {
            null
        }
    }

    private fun resolve(base: String, uri: String): String = runCatching {
        // java.net.URI rejects raw spaces; any other parse failure returns the uri unchanged.
        URI(base).resolve(uri.replace(" ", "%20")).toString()
    }.getOrDefault(uri)
}

package io.github.zenvevio.cloudstream

import com.elvarex.cloudstream3.app
import java.io.File
import java.io.IOException
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.FormBody
import okhttp3.Request
import org.json.JSONArray

/**
 * Translates a subtitle file (SRT/VTT) to another language through Google
 * Translate's free public gtx endpoint (no API key). Each cue's timing line is
 * kept and only its text is replaced.
 */
object SubtitleTranslator {

    /** Target languages offered on the "translate subtitle" screen. */
    val languages: List<Pair<String, String>> = listOf(
        "en" to "English",
        "hi" to "Hindi",
        "ur" to "Urdu",
        "zh-CN" to "Chinese (Simplified)",
        "es" to "Spanish",
        "fr" to "French",
        "ar" to "Arabic",
        "bn" to "Bengali",
        "pt" to "Portuguese",
        "ru" to "Russian",
        "id" to "Indonesian",
        "de" to "German",
        "ja" to "Japanese",
        "tr" to "Turkish",
        "ta" to "Tamil",
        "te" to "Telugu",
        "pa" to "Punjabi",
        "ko" to "Korean",
        "it" to "Italian",
        "fa" to "Persian",
        "ms" to "Malay",
        "vi" to "Vietnamese",
        "th" to "Thai",
        "zh-TW" to "Chinese (Traditional)",
    )

    /** Display name for a language code, or the code itself when unknown. */
    fun languageName(code: String): String =
        languages.firstOrNull { it.first == code }?.second ?: code

    /**
     * Translation host; can be overridden with the "cs.translate.base" system
     * property. Defaults to Google's public gtx endpoint.
     */
    private fun getBase(): String =
        System.getProperty("cs.translate.base") ?: "https://translate.googleapis.com"

    data class Cue(val timing: String, val text: String)

    /** Parses an SRT or VTT file into timing+text cues. ASS/SSA isn't supported (its styling lives in the text). */
    fun parse(content: String): List<Cue> {
        /**
         * A BOM and CR line endings are removed first so the blank-line split and the timing regex
         * see plain "\n" text.
         */
        val text = content.removePrefix("\uFEFF").replace("\r\n", "\n").replace('\r', '\n')
        if (text.trimStart().startsWith("[Script Info]")) {
            throw IOException("ASS/SSA subtitles can't be translated yet; pick an SRT or VTT one")
        }
        val timingRe = Regex("""^\s*(\d{1,2}:)?\d{1,2}:\d{2}[.,]\d{1,3}\s*-->\s*(\d{1,2}:)?\d{1,2}:\d{2}[.,]\d{1,3}.*$""")
        val cues = ArrayList<Cue>()
        for (block in text.split(Regex("\n\\s*\n"))) {
            val lines = block.lines().filter { it.isNotBlank() }
            // Lines before the timing line, such as an SRT index or a VTT cue id, are dropped.
            // Blocks without a timing line, such as the WEBVTT header, are skipped.
            val timingIdx = lines.indexOfFirst { timingRe.matches(it) }
            if (timingIdx < 0) continue
            val cueText = lines.drop(timingIdx + 1).joinToString("\n").trim()
            if (cueText.isEmpty()) continue
            // Normalize to SRT's "," separator, drop trailing cue settings and
            // give MM:SS timings an hour part.
            val timing = lines[timingIdx].trim().replace('.', ',').let { line ->
                line.split("-->").joinToString(" --> ") { part ->
                    val tp = part.trim().substringBefore(' ')
                    // A timing like "01:02,500" becomes "00:01:02,500".
                    if (tp.count { it == ':' } == 1) "00:$tp" else tp
                }
            }
            cues.add(Cue(timing, cueText))
        }
        if (cues.isEmpty()) throw IOException("No subtitle lines found in that file")
        return cues
    }

    fun toSrt(cues: List<Cue>): String = cues.mapIndexed { i, c ->
        "${i + 1}\n${c.timing}\n${c.text}\n"
    }.joinToString("\n")

    /**
     * Translates [input] into [lang], caching the result per (file, lang) so
     * re-picking the same language is instant.
     */
    suspend fun translateFile(input: File, lang: String, cacheDir: File): File =
        withContext(Dispatchers.IO) {
            val original = input.readBytes()
            val digest = MessageDigest.getInstance("SHA-1")
                .digest(original + lang.toByteArray())
            val hash = digest.take(8).joinToString("") { "%02x".format(it) }
            cacheDir.mkdirs()
            val out = File(cacheDir, "translated-$hash.$lang.srt")
            // An empty file is not treated as a cached result.
            if (out.isFile && out.length() > 0) return@withContext out
            val cues = parse(String(original, Charsets.UTF_8))
            val translated = translateTexts(cues.map { it.text }, lang)
            val result = cues.zip(translated) { cue, t -> cue.copy(text = t) }
            out.writeText(toSrt(result))
            out
        }

    // Maximum number of characters sent in one batch.
    private const val MAX_CHARS = 3500
    // Marker swapped in for newlines so multi-line cues keep their line breaks
    // through the translation.
    private const val NL = " \u2424 "

    /**
     * Translates a list of subtitle texts to [lang] using Google's free gtx
     * endpoint. Newlines inside a cue are folded into a marker before sending so
     * they aren't mangled, then restored afterwards.
     */
    suspend fun translateTexts(texts: List<String>, lang: String): List<String> {
        val result = ArrayList<String>(texts.size)
        var i = 0
        while (i < texts.size) {
            var len = 0
            var j = i
            // A batch always takes at least one cue, so a single cue longer than MAX_CHARS is
            // still sent on its own. The +1 counts the newline that joins it to the next cue.
            while (j < texts.size && (j == i || len + texts[j].length < MAX_CHARS)) {
                len += texts[j].length + 1
                j++
            }
            val batch = texts.subList(i, j)
            val joined = batch.joinToString("\n") { it.replace("\n", NL) }
            // trimEnd drops a trailing newline that would otherwise add an empty last line and
            // break the count check.
            val out = request(joined, lang).trimEnd().split("\n")
            // Results are matched to cues by line position, so this only holds when each input
            // line comes back as exactly one output line.
            if (out.size == batch.size) {
                result.addAll(out.map { restore(it) })
            } else {
                // The service changed the line count — translate each cue
                // individually so nothing shifts out of place.
                for (t in batch) {
                    result.add(restore(request(t.replace("\n", NL), lang).trim()))
                }
            }
            i = j
        }
        return result
    }

    /** Undoes [NL]'s newline folding (and any whitespace the service added around it). */
    private fun restore(s: String): String =
        s.replace(Regex("\\s*\u2424\\s*"), "\n").trim()

    private fun request(q: String, lang: String): String {
        // With sl=auto the service detects the source language.
        val url = "${getBase()}/translate_a/single?client=gtx&sl=auto&tl=$lang&dt=t"
        val body = FormBody.Builder().add("q", q).build()
        val req = Request.Builder()
            .url(url)
            .post(body)
            .header(
                "User-Agent",
                "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/149.0.0.0 Safari/537.36"
            )
            .build()
        // resp.request is the last request after OkHttp's redirects, so a redirect to a /sorry
        // page is treated as rate limiting, not as success.
        app.baseClient.newCall(req).execute().use { resp ->
            if (resp.code == 429 || resp.request.url.encodedPath.startsWith("/sorry")) {
                throw IOException("Google Translate is limiting this connection; try again later (a VPN or another network also helps)")
            }
            if (!resp.isSuccessful) throw IOException("Translation failed (HTTP ${resp.code})")
            val arr = JSONArray(resp.body.string())
            val sb = StringBuilder()
            val segs = arr.optJSONArray(0) ?: throw IOException("Unexpected answer from the translation service")
            for (k in 0 until segs.length()) {
                // The first array holds the translated segments, and index 0 of each is its text.
                // Long input comes back split into several segments, which are joined here.
                sb.append(segs.optJSONArray(k)?.optString(0) ?: "")
            }
            return sb.toString()
        }
    }
}

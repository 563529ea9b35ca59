/*
 * Strips adult entries out of JSON catalog responses. filter accepts only successful JSON replies,
 * reads a copy of the body, un-gzips it when the header says so, and passes the parsed object to
 * clean. clean walks the whole tree and rebuilds every array without the items that isAdult flags,
 * whether an item is a subject itself or wraps one under "subject". Drops are tallied in a shared
 * one-slot counter, and when nothing was dropped the original response is returned as it came.
 */
package io.github.zenvevio.cloudstream

import android.util.Log
import java.io.ByteArrayInputStream
import java.util.zip.GZIPInputStream
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * Hides adult titles from MovieBox's catalog responses before CloudStream3
 * sees them. This is a best-effort heuristic (genre tag / title keyword /
 * restrictKid flag paired with an adult rating signal) rather than an
 * official API field, so false positives and false negatives are possible.
 */
internal object MovieBoxAdult {

    private val adultGenres = setOf("adult", "erotic", "erotica", "hot", "18+")
    /**
     * Each word is matched as a plain substring of the lowercased title, so it also hits inside
     * longer words, unlike the sex pattern below.
     */
    private val titleWords = listOf(
        "porn", "hentai", "xxx", "seduced", "nude", "naked", "erotica", "vivamax",
        "ullu", "charmsukh", "kooku", "primeplay", "bhabhi", "x-rated", "uncut",
        "\u0633\u0643\u0633", "\u062c\u0646\u0633"
    )
    private val sex = Regex("\\bsex\\b") // whole word only: not sextet or index
    private val sensual = listOf("pleasure", "seductive", "naked", "escort", "affair", "lover", "mistress", "sensual")

    /**
     * Any one of four tests returns true: an exact comma-separated genre token in adultGenres, a
     * title keyword, restrictKid 1 with an R, TV-MA or NC-17 rating plus a listed genre token, or
     * subjectType 7 with a sensual title word. For example "Action, Hot" splits to [action, hot]
     * and matches at once.
     */
    fun isAdult(o: JSONObject): Boolean {
        val genre = o.optString("genre").lowercase()
        val genres = genre.split(',').map { it.trim() }
        val title = o.optString("title").lowercase()
        if (genres.any { it in adultGenres }) return true
        if (sex.containsMatchIn(title) || titleWords.any { it in title }) return true

        // An adult age rating, paired with the restrictKid flag and a genre
        // that often signals sensual content.
        val rating = o.optString("contentRating")
        if (o.optInt("restrictKid", 0) == 1 &&
            (rating.equals("R", ignoreCase = true) || rating.equals("TV-MA", ignoreCase = true) ||
                rating.equals("NC-17", ignoreCase = true))
        ) {
            if (genres.any { it in setOf("romance", "erotic", "hot", "drama") }) {
                return true
            }
        }
        // Unlike the exact-token test above, this checks the raw genre string, so "Romance Comedy"
        // counts; a missing subjectType defaults to 1 and never matches 7.
        if (o.optInt("subjectType", 1) == 7 && (genre.contains("romance") || genre.contains("drama")) &&
            sensual.any { title.contains(it) }
        ) {
            return true
        }
        return false
    }

    private fun isSubject(o: JSONObject) =
        (o.has("subjectId") || o.has("subject_id")) && o.has("title")

    /** Recursively drops adult subjects from arrays, counting each one in removed[0]. */
    private fun clean(v: Any?, removed: IntArray): Any? = when (v) {
        is JSONObject -> {
            // Keys are copied to a list first because put writes back into the object being
            // walked; each nested value is replaced in place by its cleaned form.
            v.keys().asSequence().toList().forEach { k -> v.put(k, clean(v.get(k), removed)) }
            v
        }
        is JSONArray -> {
            JSONArray().also { out ->
                for (i in 0 until v.length()) {
                    val item = v.get(i)
                    val subject: JSONObject? = when (item) {
                        is JSONObject -> when {
                            isSubject(item) -> item
                            else -> item.optJSONObject("subject")?.takeIf(::isSubject)
                        }
                        else -> null
                    }
                    if (subject != null && isAdult(subject)) {
                        removed[0]++
                    } else {
                        out.put(clean(item, removed))
                    }
                }
            }
        }
        else -> v
    }

    fun filter(response: Response): Response {
        val contentType = response.body.contentType()
        if (!response.isSuccessful || contentType == null || !contentType.subtype.contains("json")) {
            return response
        }
        return runCatching {
            // peekBody copies at most 8,388,608 bytes without consuming the body, so the original
            // stays readable if it is returned. A longer body is cut short and fails to parse,
            // which ends in the getOrDefault fallback.
            val bytes = response.peekBody(8_388_608L).bytes()
            val text = if (response.header("Content-Encoding").equals("gzip", true)) {
                GZIPInputStream(ByteArrayInputStream(bytes)).use { input ->
                    input.readBytes().decodeToString()
                }
            } else {
                bytes.decodeToString()
            }
            // Only a top-level object is cleaned; an array or any other reply passes through.
            if (!text.trimStart().startsWith("{")) return response
            val removed = IntArray(1)
            val json = clean(JSONObject(text), removed) as JSONObject
            if (removed[0] == 0) return response
            Log.i("moviebox", "Hid ${removed[0]} adult title(s) from ${response.request.url.encodedPath}")
            val body = json.toString().toResponseBody(contentType.toString().toMediaTypeOrNull())
            response.close()
            // Both headers are dropped because the new body is uncompressed and differs in length
            // from the old one.
            response.newBuilder().removeHeader("Content-Encoding").removeHeader("Content-Length").body(body).build()
        }.getOrDefault(response)
    }
}

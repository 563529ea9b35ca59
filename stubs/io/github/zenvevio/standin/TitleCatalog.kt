// The titles the Home, Discover and Ask AI stand-ins answer from: one data file (stubs/data/cinemeta.json).
package io.github.zenvevio.standin

import org.json.JSONArray
import org.json.JSONObject

/** The data file's titles with the lookups the stand-ins share. */
internal class TitleCatalog(text: String) {
    val root = JSONObject(text)
    val metas: List<JSONObject> = root.optJSONArray("metas").objects()

    fun genres(m: JSONObject): List<String> = m.optJSONArray("genres")?.let { a -> (0 until a.length()).map { a.optString(it) } }.orEmpty()

    /** Titles ranked by how many of [words] their name, genres and description hold; none for no match. */
    fun matching(words: List<String>): List<JSONObject> = metas
        .map { m -> m to words.count { w -> (m.optString("name") + " " + genres(m).joinToString(" ") + " " + m.optString("description")).contains(w, true) } }
        .filter { it.second > 0 }.sortedByDescending { it.second }.map { it.first }

    companion object {
        private val common = setOf("the", "and", "with", "that", "about", "where", "movie", "film", "show", "series", "want", "watch", "something", "like", "some")

        /** The meaningful words of a request: three letters or more, common ones left out. */
        fun words(text: String): List<String> =
            text.lowercase().split(Regex("[^\\p{L}\\p{N}-]+")).filter { it.length >= 3 && it !in common }.distinct()

        fun JSONArray?.objects(): List<JSONObject> = this?.let { a -> (0 until a.length()).mapNotNull { a.optJSONObject(it) } }.orEmpty()
    }
}

package io.github.zenvevio.cloudstream

import android.content.SharedPreferences
import org.json.JSONArray

/** Recent search queries, stored per profile. */
object SearchHistory {
    private const val MAX = 20
    private val prefs get() = App.context.getSharedPreferences(Profiles.file("search_history"), 0)

    /**
     * Corrupt or non-array stored data reads as an empty history.
     */
    fun all(): List<String> = runCatching {
        val arr = JSONArray(prefs.getString("items", "[]"))
        (0 until arr.length()).map { arr.getString(it) }
    }.getOrElse { emptyList() }

    private fun save(list: List<String>) =
        prefs.edit().putString("items", JSONArray(list.take(MAX)).toString()).apply()

    /** Records a query: most recent first, case-insensitive de-dup. */
    fun add(query: String) {
        if (query.isBlank()) return
        save(merge(all(), query))
    }

    /** Moves the trimmed `query` to the front of `existing`, dropping case-insensitive duplicates. */
    fun merge(existing: List<String>, query: String): List<String> {
        val q = query.trim()
        // With query " Cats " and existing ["cats","dogs"], this gives ["Cats","dogs"].
        return (listOf(q) + existing.filterNot { it.equals(q, ignoreCase = true) }).take(MAX)
    }

    /**
     * Matches exactly and case-sensitively, unlike the de-dup in merge.
     */
    fun remove(query: String) = save(all().filterNot { it == query })

    fun clear() = save(emptyList())
}

/*
 * Gives each instance its own preferences file and cap, holding entries in an observable list
 * loaded at construction. Every mutation edits the list and then saves the whole list as JSON. add
 * removes any entry with the same id before inserting at the front, so ids stay unique and
 * re-adding moves an entry to the top.
 */
package io.github.zenvevio.cloudstream

import android.content.Context
import androidx.compose.runtime.mutableStateListOf
import org.json.JSONArray
import org.json.JSONObject

// Persisted entries, capped, most-recent-first.
class HistoryStore(private val file: String, private val cap: Int) {
    data class Entry(
        val id: String,                 // stable key used for de-duplication
        val title: String,
        val subtitle: String = "",
        val image: String? = null,
        val at: Long = System.currentTimeMillis(),
    )

    private val prefs get() = App.context.getSharedPreferences(file, Context.MODE_PRIVATE)

    val items = mutableStateListOf<Entry>().apply { addAll(load()) }

    /**
     * Corrupt or unreadable data yields an empty history rather than an exception.
     */
    private fun load(): List<Entry> = runCatching {
        val a = JSONArray(prefs.getString("items", "[]"))
        (0 until a.length()).map { i ->
            val o = a.getJSONObject(i)
            Entry(
                id = o.getString("id"),
                title = o.optString("title"),
                subtitle = o.optString("subtitle"),
                image = o.optString("image").ifBlank { null },
                at = o.optLong("at"),
            )
        }
    }.getOrDefault(emptyList())

    private fun save() {
        prefs.edit().putString(
            "items",
            JSONArray(items.map {
                JSONObject().put("id", it.id).put("title", it.title).put("subtitle", it.subtitle)
                    .put("image", it.image ?: "").put("at", it.at)
            }).toString()
        ).apply()
    }

    fun add(e: Entry) {
        items.removeAll { it.id == e.id }
        items.add(0, e)
        // Trims the oldest entries from the end. With cap 3 and [a,b,c], adding d gives [d,a,b,c]
        // and then [d,a,b]. A cap of 0 or less leaves the list empty.
        while (items.size > cap) items.removeAt(items.lastIndex)
        save()
    }

    fun update(e: Entry) {
        val i = items.indexOfFirst { it.id == e.id }
        // Keeps the entry's position, and nothing is saved when the id is absent.
        if (i >= 0) { items[i] = e; save() }
    }

    fun remove(id: String) {
        items.removeAll { it.id == id }
        save()
    }

    fun contains(id: String): Boolean = items.any { it.id == id }

    fun clear() {
        items.clear()
        save()
    }
}

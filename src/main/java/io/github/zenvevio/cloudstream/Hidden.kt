/*
 * Keeps a persisted list of hidden titles, keyed by URL, in a Compose state list that is filled
 * from shared preferences on first use of the object. Every change edits that list and then
 * rewrites the whole list as one JSON array, so the stored copy follows memory.
 */
package io.github.zenvevio.cloudstream

import android.content.Context
import androidx.compose.runtime.mutableStateListOf
import com.elvarex.cloudstream3.SearchResponse
import org.json.JSONArray
import org.json.JSONObject

object Hidden {
    data class Item(val url: String, val name: String, val poster: String?)

    /**
     * Looked up again on each access through App.context rather than held in a field.
     */
    private val prefs get() = App.context.getSharedPreferences("hidden_titles", Context.MODE_PRIVATE)

    val items = mutableStateListOf<Item>().apply { addAll(load()) }

    /**
     * Any parse failure, such as corrupt JSON or an entry without url, gives an empty list instead
     * of a crash.
     */
    private fun load(): List<Item> = runCatching {
        val a = JSONArray(prefs.getString("items", "[]"))
        (0 until a.length()).map { i ->
            val o = a.getJSONObject(i)
            Item(o.getString("url"), o.optString("name"), o.optString("poster").ifBlank { null })
        }
    }.getOrDefault(emptyList())

    private fun save() {
        prefs.edit().putString(
            "items",
            JSONArray(items.map {
                // A null poster is written as an empty string, which load turns back into null via
                // ifBlank.
                JSONObject().put("url", it.url).put("name", it.name)
                    .put("poster", it.poster ?: "")
            }).toString()
        ).apply()
    }

    fun isHidden(url: String): Boolean = items.any { it.url == url }

    fun hide(r: SearchResponse) {
        // The URL check keeps each title stored at most once, and nothing is saved when it is
        // already hidden.
        if (!isHidden(r.url)) {
            items.add(Item(r.url, r.name, r.posterUrl))
            save()
        }
    }

    fun restore(url: String) {
        items.removeAll { it.url == url }
        save()
    }

    fun restoreAll() {
        items.clear()
        save()
    }
}

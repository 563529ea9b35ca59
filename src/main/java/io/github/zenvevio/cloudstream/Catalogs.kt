package io.github.zenvevio.cloudstream

import android.content.Context
import android.content.SharedPreferences
import com.elvarex.cloudstream3.MainAPI
import com.elvarex.cloudstream3.MainPageData
import org.json.JSONArray
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Per-provider control over which home-catalog sections are shown,
 * stored as plain SharedPreferences.
 *
 * Every entry in a provider's [MainAPI.mainPage] gets an [Entry],
 * defaulting to enabled=true, placed after the saved ones.
 *
 * Stored per provider as a JSON array of section names in the order
 * to show them, plus a JSON array of the section names that are
 * disabled. Keyed by section name, not mainPage index.
 */
object Catalogs {

    /** [index] is the section's position in `provider.mainPage`.
     *  [section] is the provider's own data; [enabled]/[index] are
     *  this library's own overlay on top of it. */
    data class Entry(val index: Int, val section: MainPageData, val enabled: Boolean)

    /**
     * Looked up on every access, so Profiles.file is resolved again each time.
     */
    private val prefs: SharedPreferences
        get() = App.context.getSharedPreferences(
            Profiles.file("home_catalogs"), Context.MODE_PRIVATE
        )

    private val listeners = CopyOnWriteArrayList<() -> Unit>()

    /** Fired on the writing thread, so observers that touch the UI
     *  must post to the main thread themselves. Returns an
     *  unsubscribe function. */
    fun onChange(l: () -> Unit): () -> Unit {
        listeners.add(l)
        return { listeners.remove(l) }
    }
    /**
     * Iterating a copy lets a listener unsubscribe itself while being called.
     */
    private fun changed() { for (l in listeners.toList()) l() }

    private fun list(key: String): List<String> {
        val raw = prefs.getString(key, null) ?: return emptyList()
        // Malformed stored JSON reads as an empty list, so that provider falls back to its
        // defaults.
        return runCatching {
            val a = JSONArray(raw)
            (0 until a.length()).map { a.getString(it) }
        }.getOrDefault(emptyList())
    }

    private fun putList(key: String, value: List<String>) {
        prefs.edit().putString(key, JSONArray(value).toString()).apply()
    }

    /** Full list for a provider — every section in `mainPage`,
     *  in the saved order, each marked on/off. */
    fun all(api: MainAPI): List<Entry> {
        val disabled = list("disabled:${api.name}").toSet()
        // If a name repeats in the saved order, associate keeps its last position.
        val order = list("order:${api.name}").withIndex()
            .associate { (i, key) -> key to i }
        // Saved names sort by their saved position and unsaved sections get order.size + i, so new
        // sections land after all saved ones in mainPage order. With two saved names, a section at
        // mainPage index 1 gets key 3. Saved names missing from mainPage are ignored.
        return api.mainPage
            .withIndex()
            .sortedBy { (i, section) -> order[section.name] ?: (order.size + i) }
            .map { (i, section) -> Entry(i, section, !disabled.contains(section.name)) }
    }

    /** Only the enabled ones. */
    fun enabled(api: MainAPI): List<Entry> = all(api).filter { it.enabled }

    /** Replaces the full (order + enabled) list for one provider.
     *  [entries] carries every section, not just the enabled ones. */
    fun save(api: MainAPI, entries: List<Entry>) {
        putList("order:${api.name}", entries.map { it.section.name })
        putList("disabled:${api.name}", entries.filter { !it.enabled }.map { it.section.name })
        changed()
    }

    /** One write for every provider's order+disabled lists plus the
     *  feed settings: a single apply and a single notification. */
    fun saveAll(
        edits: Map<MainAPI, List<Entry>>,
        multiFeed: Boolean,
        feed: List<String>,
    ) {
        val editor = prefs.edit()
        for ((api, entries) in edits) {
            editor.putString("order:${api.name}", JSONArray(entries.map { it.section.name }).toString())
            editor.putString("disabled:${api.name}", JSONArray(entries.filter { !it.enabled }.map { it.section.name }).toString())
        }
        editor.putString("multi_feed", multiFeed.toString())
        editor.putString("feed", JSONArray(feed).toString())
        // apply updates the in-memory prefs at once and writes to disk later, so listeners called
        // next already read the new values.
        editor.apply()
        changed()
    }

    /** Back to "mainPage as-is, everything enabled". */
    fun reset(api: MainAPI) {
        prefs.edit().remove("order:${api.name}").remove("disabled:${api.name}").apply()
        changed()
    }

    /** True if this provider's list differs from a plain untouched
     *  mainPage: any section disabled, or the order changed. */
    fun isCustomized(api: MainAPI): Boolean {
        val all = all(api)
        if (all.any { !it.enabled }) return true
        // A saved order that happens to match mainPage order with nothing disabled still counts as
        // not customized.
        return all.map { it.index } != all.indices.toList()
    }

    // ── Multi-provider feed ──────────────────────────────────────────

    /** Off unless explicitly set to true. */
    var multiFeed: Boolean
        get() = prefs.getString("multi_feed", null) == "true"
        set(v) { prefs.edit().putString("multi_feed", v.toString()).apply(); changed() }

    /** Provider names in the feed, in order. */
    var feed: List<String>
        get() = list("feed")
        set(v) { putList("feed", v); changed() }

    /** Resolves [feed] against the available providers. Names with
     *  no matching provider drop out of the result; the saved list
     *  itself keeps them. */
    fun feedProviders(available: List<MainAPI>): List<MainAPI> {
        val byName = available.associateBy { it.name }
        // A name listed twice in the feed yields that provider twice.
        return feed.mapNotNull { byName[it] }
    }
}

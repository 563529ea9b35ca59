package io.github.zenvevio.cloudstream

import android.util.Log
import com.elvarex.cloudstream3.MainAPI
import com.elvarex.cloudstream3.TvType
import com.elvarex.cloudstream3.app
import java.net.URLEncoder
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONArray
import org.json.JSONObject

/**
 * Installed Stremio add-ons, kept in preferences together with their manifests.
 *
 * You add one by pasting its manifest URL — any address ending in
 * /manifest.json.
 */
object StremioAddons {

    // Cinemeta is Stremio's own metadata add-on.
    const val CINEMETA = "https://v3-cinemeta.strem.io/manifest.json"

    /**
     * The streaming-service catalogue offered when the user reaches here.
     * It lists what exists; it does not provide streams.
     */
    const val STREAMING_CATALOGS =
        "https://7a82163c306e-stremio-netflix-catalog-addon.baby-beamup.club/manifest.json"

    /**
     * Add-ons offered on a fresh install — not forced, and the user is free to
     * remove any of them.
     *
     * Each is offered once; one the user removes stays removed.
     */
    @Volatile
    var preinstalled = listOf(
        STREAMING_CATALOGS,
        CINEMETA,
    )

    /**
     * Looked up on every call, so App.context must be set before first use.
     */
    private fun prefs() =
        App.context.getSharedPreferences("stremio_addons", android.content.Context.MODE_PRIVATE)

    private val listeners = CopyOnWriteArrayList<() -> Unit>()

    /** Ask to be told when the set of add-ons changes — add, remove, enable. */
    fun onChange(listener: () -> Unit) {
        // Not deduplicated: a listener added twice is called twice.
        listeners += listener
    }

    private fun changed() {
        // Listeners run synchronously on the saving thread. The copy-on-write list lets one
        // register during this loop; the new one is not called until the next change.
        listeners.forEach { it() }
        PluginManager.bumpVersion()
    }

    /** Read the add-ons saved across restarts: the parsed manifest and its enabled flag. */
    fun all(): List<Addon> = runCatching {
        // A broken list reads as empty; a broken entry is skipped alone. Skipped entries are not
        // in stored() either, so the next save drops them.
        val arr = JSONArray(prefs().getString("addons", "[]"))
        (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }.mapNotNull {
            runCatching {
                Addon(
                    url = it.getString("url"),
                    manifest = Manifest.parse(it.getJSONObject("manifest")),
                    enabled = it.optBoolean("enabled", true),
                )
            }.getOrNull()
        }
    }.getOrDefault(emptyList())

    private fun save(list: List<Pair<Addon, JSONObject>>) {
        val arr = JSONArray()
        list.forEach { (addon, json) ->
            arr.put(JSONObject().put("url", addon.url).put("manifest", json).put("enabled", addon.enabled))
        }
        prefs().edit().putString("addons", arr.toString()).apply()
        // Dropping cached StremioApi instances makes apis() build new ones from the saved Addon,
        // so an enabled flag or a manifest that just changed is never served from an old instance.
        synchronized(apiCache) { apiCache.clear() }
        changed()
    }

    // Kept alongside the parsed manifest so edits can rewrite the whole set.
    private fun stored(): List<Pair<Addon, JSONObject>> = runCatching {
        val arr = JSONArray(prefs().getString("addons", "[]"))
        (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }.mapNotNull {
            runCatching {
                // The raw manifest JSON is kept so save() writes it back as received; Manifest has
                // no way to serialize itself.
                Addon(it.getString("url"), Manifest.parse(it.getJSONObject("manifest")), it.optBoolean("enabled", true)) to
                    it.getJSONObject("manifest")
            }.getOrNull()
        }
    }.getOrDefault(emptyList())

    /** `https://host/manifest.json` from whatever the user pasted. */
    fun normalize(input: String): String {
        var u = input.trim()
        if (u.startsWith("stremio://")) u = "https://" + u.removePrefix("stremio://")
        if (!u.startsWith("http://") && !u.startsWith("https://")) u = "https://$u"
        u = u.substringBefore('#').trimEnd('/')
        // Appended only when missing, so normalizing twice gives the same URL.
        if (!u.endsWith("/manifest.json")) u = "$u/manifest.json"
        return u
    }

    /** Fetch and install. Throws a clear error if the URL isn't a Stremio manifest. */
    suspend fun install(input: String): Addon {
        val url = normalize(input)
        val response = app.get(url, timeout = 20)
        if (!response.isSuccessful) {
            throw IllegalArgumentException("The address answered HTTP ${response.code}")
        }
        val json = runCatching { JSONObject(response.text) }.getOrNull()
            ?: throw IllegalArgumentException("That address doesn't serve a Stremio manifest")
        // Parsing fails only when "id" is absent, which is why the message names it.
        val manifest = runCatching { Manifest.parse(json) }.getOrNull()
            ?: throw IllegalArgumentException("The manifest is missing its id")
        // Refuse add-ons that offer nothing we can use: one with neither
        // resources nor catalogs.
        if (manifest.resources.isEmpty() && manifest.catalogs.isEmpty()) {
            throw IllegalArgumentException("This add-on offers nothing to use")
        }
        // A reinstall comes back enabled even if the earlier copy was turned off.
        val addon = Addon(url, manifest, enabled = true)
        // Reinstalling the same add-on replaces it rather than doubling up.
        val kept = stored().filter { it.first.url != url && it.first.manifest.id != manifest.id }
        // Any entry with the same URL or the same manifest id is dropped, so a different address
        // serving the same id replaces it; the new entry always goes last.
        save(kept + (addon to json))
        return addon
    }

    // Which of the built-in add-ons we have already offered. Without this, removing
    // Cinemeta would bring it straight back on the next launch.
    private fun offered(): MutableSet<String> =
        runCatching {
            // A malformed list reads as nothing offered, so every default would be offered again.
            val arr = JSONArray(prefs().getString("preinstalled", "[]"))
            (0 until arr.length()).map { i -> arr.getString(i) }
        }.getOrDefault(emptyList()).toMutableSet()

    /**
     * Fetch each default add-on we have never offered, mark it offered, and
     * return the names that arrived. One that fails to install is not marked,
     * so it is tried again next time.
     */
    suspend fun preinstall(): List<String> {
        val offered = offered()
        // Only a non-empty list triggers the reorder below. Add-ons not in [preinstalled] get
        // Int.MAX_VALUE, and since sortedBy is stable they keep their relative order after the
        // defaults.
        val added = mutableListOf<String>()
        // Each install saves on its own, so the cache is cleared and listeners fire once per
        // add-on.
        preinstalled.forEach { url ->
            if (url in offered) return@forEach
            // Already here — the user installed it by hand.
            if (all().none { it.url == url }) {
                // A failed install is not marked offered.
                val installed = runCatching { install(url) }.getOrNull() ?: return@forEach
                added += installed.manifest.name
            }
            // Marked offered whether it was installed now or was already present, and saved per
            // URL so an interrupted run never offers the earlier ones again.
            offered += url
            prefs().edit().putString("preinstalled", JSONArray(offered.toList()).toString()).apply()
        }
        // Save them in the order of [preinstalled] rather than the order the
        // downloads happened to land in.
        if (added.isNotEmpty()) save(stored().sortedBy { (a, _) ->
            preinstalled.indexOf(a.url).let { if (it < 0) Int.MAX_VALUE else it }
        })
        return added
    }

    /**
     * An unknown URL still saves and notifies. A removed default stays in the offered set, so
     * preinstall() won't bring it back.
     */
    fun remove(url: String) = save(stored().filter { it.first.url != url })

    /**
     * Turn one off without removing it — its catalogs stop appearing and nothing
     * is deleted, so it comes back exactly as it was.
     *
     * Edits in place and does not move the entry.
     */
    fun setEnabled(url: String, enabled: Boolean) =
        save(stored().map { (a, j) ->
            if (a.url == url) a.copy(enabled = enabled) to j else a to j
        })

    /** Every enabled add-on we can browse through, as a source. */
    fun apis(): List<MainAPI> = all().filter { addon ->
        addon.enabled &&
        // Skip add-ons whose catalogues and meta cover only live-TV types.
        (addon.manifest.catalogs.any { !LiveTv.isTvType(it.type) } ||
         (addon.manifest.resources.any { it.name == "meta" } &&
          addon.manifest.types.any { !LiveTv.isTvType(it) }))
    }.map { synchronized(apiCache) { apiCache.getOrPut(it.url) { StremioApi(it) } } }

    /** The add-on's streams for one title: `/stream/{type}/{id}.json`, or null when it fails. */
    suspend fun streams(addon: Addon, type: String, id: String): JSONObject? =
        json("${addon.base}/stream/$type/${encode(id)}.json")

    /** The add-ons that are enabled. */
    fun enabled(): List<Addon> = all().filter { it.enabled }

    // The same instance for the same add-on; cleared whenever the set changes.
    private val apiCache = mutableMapOf<String, StremioApi>()

    // ── Manifest model ──────────────────────────────────────────────────────

    /** One installed add-on. */
    data class Addon(val url: String, val manifest: Manifest, val enabled: Boolean) {
        /** The manifest URL without its filename — what every other endpoint hangs off. */
        val base: String get() = url.removeSuffix("/manifest.json")
    }

    data class Manifest(
        val id: String,
        val name: String,
        val version: String,
        val description: String,
        val logo: String?,
        val types: List<String>,
        val idPrefixes: List<String>?,
        val catalogs: List<Catalog>,
        val resources: List<Resource>,
    ) {
        /**
         * Whether this add-on serves `type`/`id` for the given `resource`.
         *
         * Applies Stremio's own scoping when the resource carries one, so an add-on
         * that only does movies is never asked about a series, and one that only
         * covers imdb ids is never asked about a bare tmdb number.
         */
        fun serves(resource: String, type: String, id: String): Boolean {
            // If several resources share a name, the first wins.
            val res = resources.firstOrNull { it.name == resource } ?: return false
            // A list on the resource overrides the manifest's; only an absent list falls back.
            // With manifest types ["movie","series"] and {"name":"stream","types":["movie"]},
            // serves("stream","series",…) is false.
            val types = res.types ?: types
            val prefixes = res.idPrefixes ?: idPrefixes
            // An empty types list means nothing is served.
            if (type !in types) return false
            // Null prefixes accept any id; an empty list accepts none.
            if (prefixes != null && prefixes.none { id.startsWith(it) }) return false
            return true
        }

        companion object {
            /** A JSON array read as strings, or null when it is absent. */
            private fun parseStrings(array: JSONArray?): List<String>? = array?.let {
                (0 until it.length()).map { i -> it.optString(i) }
            }

            fun parse(json: JSONObject): Manifest {
                // Catalog entries that aren't objects are skipped.
                val catalogs = json.optJSONArray("catalogs")?.let { array ->
                    (0 until array.length()).mapNotNull { array.optJSONObject(it) }.map { c ->
                        // `extra` is where a catalog declares what it can be filtered by.
                        // Search is the one we care about.
                        val extras = c.optJSONArray("extra")
                            ?.let { e -> (0 until e.length()).mapNotNull { e.optJSONObject(it) } }
                            .orEmpty()
                        // Names from `extra` objects and from `extraSupported` both count as
                        // supported.
                        val supported = extras.map { it.optString("name") } +
                            parseStrings(c.optJSONArray("extraSupported")).orEmpty()
                        // Either an extra marked isRequired or a non-empty extraRequired makes the
                        // catalog need an extra.
                        val required = parseStrings(c.optJSONArray("extraRequired")).orEmpty()
                        Catalog(
                            type = c.optString("type"),
                            id = c.optString("id"),
                            name = c.optString("name").ifBlank { c.optString("id") },
                            searchable = "search" in supported,
                            // A catalog that demands an extra can't be browsed without one.
                            needsExtra = extras.any { it.optBoolean("isRequired") } ||
                                required.isNotEmpty(),
                        )
                    }
                }.orEmpty()
                // A `resources` entry is either a bare string ("stream") or an object
                // that overrides the manifest's defaults for just that resource.
                val resources = json.optJSONArray("resources")?.let { array ->
                    (0 until array.length()).map { i ->
                        when (val v = array.get(i)) {
                            is JSONObject -> Resource(
                                v.optString("name"),
                                parseStrings(v.optJSONArray("types")),
                                parseStrings(v.optJSONArray("idPrefixes")),
                            )
                            else -> Resource(v.toString(), null, null)
                        }
                    }
                }.orEmpty()
                // getString throws when "id" is missing. The name falls back to the id. A logo
                // that doesn't start with "http", including an absent one, becomes null.
                return Manifest(
                    id = json.getString("id"),
                    name = json.optString("name", json.getString("id")),
                    version = json.optString("version"),
                    description = json.optString("description"),
                    logo = json.optString("logo").takeIf { it.startsWith("http") },
                    types = parseStrings(json.optJSONArray("types")).orEmpty(),
                    idPrefixes = parseStrings(json.optJSONArray("idPrefixes")),
                    catalogs = catalogs,
                    resources = resources,
                )
            }
        }
    }

    /**
     * Null types or idPrefixes mean the manifest's own lists apply.
     */
    data class Resource(val name: String, val types: List<String>?, val idPrefixes: List<String>?)

    /**
     * Maps a Stremio type onto the TvType we navigate by.
     */
    fun tvType(type: String): TvType = when (type) {
        "tv", "channel" -> TvType.Live
        "anime" -> TvType.Anime
        "movie" -> TvType.Movie
        "series" -> TvType.TvSeries
        // A category we have no name for is still a type, so its catalogue is
        // kept rather than dropped.
        else -> TvType.Others
    }

    data class Catalog(
        val type: String,
        val id: String,
        val name: String,
        /** Whether the add-on filters this catalog by a search term at all. */
        val searchable: Boolean,
        /** Whether the add-on insists an extra be given before it answers. */
        val needsExtra: Boolean,
    )

    // ── HTTP ────────────────────────────────────────────────────────────────

    /**
     * Percent-encode a query value, with spaces as `%20` rather than `+`.
     */
    internal fun encode(s: String): String =
        URLEncoder.encode(s, "UTF-8").replace("+", "%20")

    /**
     * A failed request, a non-success status or a body that isn't a JSON object gives null. Only
     * thrown errors are logged.
     */
    internal suspend fun json(url: String): JSONObject? = runCatching {
        val response = app.get(url, timeout = 20)
        if (response.isSuccessful) JSONObject(response.text) else null
    }.onFailure {
        Log.w("stremio", "$url: $it")
    }.getOrNull()
}

package io.github.zenvevio.cloudstream

import android.content.Context
import com.elvarex.cloudstream3.MainAPI
import java.util.Collections
import java.util.WeakHashMap

/** Lets players re-point a provider at a mirror domain when the default one stops
 *  working. Reverts to the provider's original URL when cleared. */
object SiteOverrides {

    // Original mainUrl per provider instance; weak keys so providers can be collected.
    private val originals = Collections.synchronizedMap(WeakHashMap<MainAPI, String>())

    private fun prefs() =
        App.context.getSharedPreferences("site_overrides", Context.MODE_PRIVATE)

    /**
     * The first call records mainUrl as the original, so it must run before any override is
     * applied.
     */
    fun original(api: MainAPI) = originals.getOrPut(api) { api.mainUrl }

    /** Stored override for this provider, or null to use the default URL. */
    fun get(api: MainAPI): String? = prefs().getString(api.name, null)?.takeIf { it.isNotBlank() }

    /** Validates scheme, strips trailing slashes, then persists and applies
     *  immediately. Blank or invalid clears the override. */
    fun set(api: MainAPI, url: String?) {
        original(api)
        val clean = url?.trim()?.trimEnd('/')?.takeIf {
            it.startsWith("http://") || it.startsWith("https://")
        }
        // "Use default" is stored as an empty string.
        prefs().edit().putString(api.name, clean ?: "").apply()
        apply(api)
    }

    /** Sets mainUrl to the stored override, or back to the original URL. */
    fun apply(api: MainAPI) {
        val default = original(api)
        // get treats the stored empty string as null, so cleared overrides fall back here.
        val target = get(api) ?: default
        if (api.mainUrl != target) {
            // If the assignment throws, mainUrl keeps its current value.
            runCatching { api.mainUrl = target }
        }
    }
}

/*
 * Saves the name, source and quality of the chosen extractor link as JSON under a key per API and
 * title, then matches that record against a fresh link list. Missing or unparsable entries give
 * null from find and name.
 */
package io.github.zenvevio.cloudstream

import android.content.SharedPreferences
import com.elvarex.cloudstream3.utils.ExtractorLink
import org.json.JSONObject
import java.security.MessageDigest

object LastSource {
    /**
     * A getter, so Settings.profilePrefs is fetched on every use, not cached.
     */
    private val prefs: SharedPreferences
        get() = Settings.profilePrefs

    // Pref key: hex of the first 10 bytes of the SHA-1 of "apiName|titleUrl".
    private fun key(apiName: String, titleUrl: String): String {
        val bytes =
            MessageDigest.getInstance("SHA-1").digest("$apiName|$titleUrl".toByteArray(Charsets.UTF_8))
        return "last_source:" + bytes.take(10).joinToString("") { "%02x".format(it) }
    }

    fun remember(apiName: String, titleUrl: String, link: ExtractorLink) {
        prefs.edit()
            .putString(key(apiName, titleUrl),
                JSONObject().put("name", link.name).put("source", link.source).put("quality", link.quality).toString())
            .apply()
    }

    fun find(apiName: String, titleUrl: String, links: List<ExtractorLink>): ExtractorLink? {
        val obj = try {
            JSONObject(prefs.getString(key(apiName, titleUrl), null) ?: return null)
        } catch (_: Throwable) {
            return null
        }
        val m = links.filter { it.name == obj.optString("name") && it.source == obj.optString("source") }
        // Quality breaks ties: among links sharing the stored name and source, one with equal
        // stored quality wins, otherwise the first in list order.
        return m.firstOrNull { it.quality == obj.optInt("quality") } ?: m.firstOrNull()
    }

    fun name(apiName: String, titleUrl: String): String? = try {
        JSONObject(prefs.getString(key(apiName, titleUrl), null) ?: "{}").optString("name").takeIf { it.isNotBlank() }
    } catch (_: Throwable) {
        null
    }
}

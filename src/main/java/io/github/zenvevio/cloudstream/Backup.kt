/*
 * Packs every app preference store, except those matching skip, into one JSON document and
 * restores stores from such a document. Each value is boxed under a one-letter type tag. export
 * and document write the same envelope, and import and stores check its format marker first.
 * putAll is the decoder shared by both restore paths. applyContent works with BackupMerge: it
 * writes only stores whose canonical JSON differs, and for device-only stores it removes only
 * shared keys instead of clearing the whole store.
 */
package io.github.zenvevio.cloudstream

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Moves the app's preference stores into one file and back, writing every
 * value of every store with its type.
 */
object Backup {
    /**
     * Written into every file and required by import and stores; a missing or different format
     * field throws IllegalArgumentException before any store is touched.
     */
    const val FORMAT = "cloudstream-linxdroid-backup"

    /** The stores left out of every backup and restore. */
    private val skip =
        Regex("^(WebView|androidx|com\\.google)|cache|^(cloud_backup|crash)$", RegexOption.IGNORE_CASE)

    /** Every preference store this app currently has on disk, less throwaway caches. */
    private fun names(): List<String> =
        File(App.context.applicationInfo.dataDir, "shared_prefs")
            .listFiles { f -> f.name.endsWith(".xml") }
            ?.map { it.name.removeSuffix(".xml") }
            .orEmpty()
            .filterNot { skip.containsMatchIn(it) }
            .sorted()

    private fun prefs(name: String): SharedPreferences =
        App.context.getSharedPreferences(name, Context.MODE_PRIVATE)

    /**
     * Falls back to "?" when the package lookup throws or versionName is null, so building a file
     * never fails on it.
     */
    private val version: String
        get() = runCatching {
            App.context.packageManager.getPackageInfo(App.context.packageName, 0).versionName
        }.getOrNull() ?: "?"

    /**
     * Every value, kept typed: each value is boxed in an object naming its
     * type, so a boolean stays a boolean instead of arriving as the string
     * "true".
     */
    fun export(): String {
        val stores = JSONObject()
        for (name in names()) {
            val dump = JSONObject()
            for ((key, value) in prefs(name).all) {
                // Each value becomes a one-key object naming its type; for example, Boolean true
                // becomes {"b":true}, and putAll reads the same tags back.
                when (value) {
                    is String -> dump.put(key, JSONObject().put("s", value))
                    is Boolean -> dump.put(key, JSONObject().put("b", value))
                    is Int -> dump.put(key, JSONObject().put("i", value))
                    is Long -> dump.put(key, JSONObject().put("l", value))
                    is Float -> dump.put(key, JSONObject().put("f", value))
                    is Set<*> -> dump.put(key, JSONObject().put("set", JSONArray(value.map { it.toString() })))
                    // Any other type is skipped.
                    else -> continue
                }
            }
            // A store with no kept values is left out of the file entirely.
            if (dump.length() > 0) stores.put(name, dump)
        }
        return JSONObject()
            .put("format", FORMAT)
            .put("version", 1)
            .put("app", version)
            .put("created", System.currentTimeMillis())
            .put("stores", stores)
            .toString(1)
    }

    /**
     * Writes every store in the file over whatever is here now, replacing it.
     * Returns how many stores were restored.
     */
    fun import(json: String): Int {
        val root = JSONObject(json)
        require(root.optString("format") == FORMAT) { "This isn't a Stream Goat backup file" }
        val stores = root.getJSONObject("stores")
        var restored = 0
        for (name in stores.keys()) {
            // A store matching skip is never written from a file, even when the file contains it.
            if (skip.containsMatchIn(name)) continue
            // clear() means keys absent from the file are removed, not kept; the clear and the
            // puts land in one commit.
            val edit = prefs(name).edit().clear()
            putAll(edit, stores.getJSONObject(name))
            edit.commit()
            // Counts every non-skipped store in the file, including one with no values.
            restored++
        }
        return restored
    }

    private fun putAll(edit: SharedPreferences.Editor, values: JSONObject) {
        for (key in values.keys()) {
            // A value that isn't a boxed object throws here and ends the restore; stores committed
            // before it stay written.
            val box = values.getJSONObject(key)
            // The first tag present wins, and a box with no known tag is dropped without error.
            when {
                box.has("s") -> edit.putString(key, box.getString("s"))
                box.has("b") -> edit.putBoolean(key, box.getBoolean("b"))
                box.has("i") -> edit.putInt(key, box.getInt("i"))
                box.has("l") -> edit.putLong(key, box.getLong("l"))
                // Read as double and narrowed, since JSON has no float type.
                box.has("f") -> edit.putFloat(key, box.getDouble("f").toFloat())
                box.has("set") -> {
                    val a = box.getJSONArray("set")
                    // Export wrote set elements as strings, so they return as a string set and
                    // duplicates collapse.
                    edit.putStringSet(key, (0 until a.length()).map { a.getString(it) }.toSet())
                }
            }
        }
    }

    /** Wraps [stores] in the same file format as [export]. */
    @Throws(JSONException::class)
    fun document(stores: JSONObject): String = JSONObject()
        .put("format", FORMAT)
        .put("version", 1)
        .put("app", version)
        .put("created", System.currentTimeMillis())
        .put("stores", stores)
        .toString(1)

    /** The stores of a backup file, after checking its format. */
    fun stores(json: String): JSONObject {
        val root = JSONObject(json)
        require(root.optString("format") == FORMAT) { "This isn't a Stream Goat backup file" }
        return root.getJSONObject("stores")
    }

    /**
     * Writes the stores of [merged] that differ from [current], commits them,
     * and returns the names written.
     *
     * "Differs" is decided on canonical JSON (see [BackupMerge.canon]).
     */
    fun applyContent(merged: JSONObject, current: JSONObject): Set<String> {
        val changed = mutableSetOf<String>()
        // The union of both sides, so a store present only in current is also visited and then
        // cleared or trimmed.
        for (name in (merged.keys().asSequence() + current.keys().asSequence()).toSet()) {
            if (skip.containsMatchIn(name)) continue

            // A device-only store without shared keys is left alone.
            val clean = if (BackupMerge.deviceOnly.containsMatchIn(name)) BackupMerge.sharedKeys(name) ?: continue else null
            val want = merged.optJSONObject(name)
            val have = current.optJSONObject(name)
            if ((want != null && have != null && BackupMerge.canon(want) == BackupMerge.canon(have)) ||
                (want == null && have == null)
            ) continue

            // A normal store is replaced whole, exactly as import() would.
            // A device-only one keeps its other keys; only the shared keys
            // that the merged store lacks are removed.
            val edit = if (clean == null) prefs(name).edit().clear()
            else prefs(name).edit().also { edit ->
                have?.keys()?.asSequence()
                    ?.filter { clean.containsMatchIn(it) && (want == null || !want.has(it)) }
                    ?.forEach { edit.remove(it) }
            }
            // With want null, a normal store ends up empty, while a device-only one just loses its
            // shared keys.
            if (want != null) putAll(edit, want)
            edit.commit()
            changed += name
        }
        return changed
    }

    /**
     * Only the date is in the name, so backups made on the same day share one file name.
     */
    fun fileName(): String =
        "cloudstream-backup-${SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())}.json"
}

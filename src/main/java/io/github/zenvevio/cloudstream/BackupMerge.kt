/*
 * Merges backup stores, each a named JSON object, and decides which of them may leave the device.
 * content() drops device-only stores, except for the keys their SHARED filter lets through.
 * merge() picks a winner per store key, falling back to a per-field merge when both sides changed.
 * Conflicting fields go to mergeTyped, which decodes JSON-text values for deep() and unites string
 * sets; deep() hands arrays to mergeList, which matches items by idOf and orders them by
 * timestamp. Every step uses the ABSENT sentinel for a missing value and canon() for equality that
 * ignores key order.
 */
package io.github.zenvevio.cloudstream

import org.json.JSONArray
import org.json.JSONObject

// Field-level, causal 3-way merge of the backup "stores" map (key -> store JSON).
//
// Some preference maps are device-scoped and never leave the device (see deviceOnly); the
// user data inside some of them is still synced via SHARED.

object BackupMerge {
    /**
     * Preference maps that are device-scoped and must never be exported to another device.
     */
    val deviceOnly = Regex(
        "^(app_settings|linux_settings|cloud_backup|crash|torrents|measured_quality)$" +
            "|^(profile_settings|wetrakr)(@.*)?$" +
            "|^(WebView|androidx|com\\.google)" +
            "|cache",
        RegexOption.IGNORE_CASE,
    )

    //   * keys matched by each store regex are user data (incl. the MDBList key) that
    //     travel even though the store itself is device-only
    private val SHARED = listOf(
        Regex("^(app_settings|linux_settings)$") to Regex("^(mdblist_key|mdblist_links)$"),
        // profile_settings keeps the local device's wallpaper/blur; only the other theme_ keys travel.
        Regex("^profile_settings(@.*)?$") to Regex("^theme_(?!wallpaper|blur)"),
    )

    /** Key filter for the shared part of a device-only store, or null if nothing of it travels. */
    fun sharedKeys(name: String): Regex? = SHARED.firstOrNull { (sel, _) -> sel.containsMatchIn(name) }?.second

    /** Subset of `stores` that may leave this device. */
    fun content(stores: JSONObject): JSONObject = JSONObject().apply {
        for (k in stores.keys()) {
            // Stores that are not device-only are copied whole, whatever their value type.
            if (!deviceOnly.containsMatchIn(k)) { put(k, stores.get(k)); continue }
            // A device-only store with no SHARED filter is dropped completely.
            val keyRe = sharedKeys(k) ?: continue
            val store = stores.optJSONObject(k) ?: continue
            val kept = JSONObject()
            for (sk in store.keys()) if (keyRe.containsMatchIn(sk)) kept.put(sk, store.get(sk))
            // If no key passes the filter, the store is omitted rather than exported empty.
            if (kept.length() > 0) put(k, kept)
        }
    }

    /**
     * 3-way merge of store maps. Rules per store key & field:
     *  * only one side changed since base → take it (so deletions propagate)
     *  * BOTH changed → field-level deep merge (or LWW for scalars/unknown shapes)
     *
     * Stores that end up missing, empty or not JSON objects are left out of the result.
     */
    fun merge(base: JSONObject?, local: JSONObject, remote: JSONObject?): JSONObject {
        // With no remote there is nothing to merge, so local is returned as is, without going
        // through content().
        if (remote == null) return local
        val out = JSONObject()
        // The union of store names is sorted so the keys are visited in a fixed order.
        for (key in (local.keys().asSequence() + remote.keys().asSequence()).toSet().sorted()) {
            // optJSONObject yields null for a missing or non-object value, so both cases count as
            // ABSENT.
            val b = base?.optJSONObject(key) ?: ABSENT
            val l = local.optJSONObject(key) ?: ABSENT
            val r = remote.optJSONObject(key) ?: ABSENT
            // For example, if local equals base and remote deleted the store, r (ABSENT) is picked
            // and the store disappears from the result.
            val pick = when {
                same(l, r) -> l
                same(l, b) -> r
                same(r, b) -> l
                l === ABSENT -> r
                r === ABSENT -> l
                else -> mergeStore(b, l, r)
            }
            // ABSENT and empty objects fail this check, which is how deletions and emptied stores
            // drop out.
            if (pick is JSONObject && pick.length() > 0) out.put(key, pick)
        }
        return out
    }

    private fun mergeStore(b: Any, l: Any, r: Any): Any {
        if (l !is JSONObject || r !is JSONObject) return pick(l, r)
        val b0 = b as? JSONObject
        return JSONObject().also { out ->
            for (f in (l.keys().asSequence() + r.keys().asSequence()).toSet()) {
                // Fields missing on a side are passed as ABSENT, so a field deleted on one side
                // and untouched on the other is removed.
                val v = mergeValue(b0?.opt(f) ?: ABSENT, l.opt(f) ?: ABSENT, r.opt(f) ?: ABSENT, ::mergeTyped)
                if (v !== ABSENT) out.put(f, v)
            }
        }
    }

    /** A side that alone changed since base wins (incl. deletion); changed-on-both = `both`. */
    private fun mergeValue(b: Any, l: Any, r: Any, both: (Any, Any, Any) -> Any): Any {
        // Identical sides are checked first, so the same edit made on both sides is not a
        // conflict. With b=1, l=1 and r=2 the result is 2; with b and l both ABSENT, remote's new
        // value is taken.
        return when {
            same(l, r) -> l
            same(l, b) -> r
            same(r, b) -> l
            l === ABSENT -> r
            r === ABSENT -> l
            else -> both(b, l, r)
        }
    }

    // Values stored as JSON text ({"s": string}) are decoded and deep-merged; string sets
    // ({"set": [...]}) are united with removals from either side honoured; anything else is LWW.
    private fun mergeTyped(b: Any, l: Any, r: Any): Any {
        if (l is JSONObject && r is JSONObject) {
            val b0 = b as? JSONObject
            // "s" carries JSON text, which is only merged structurally when both sides parse.
            if (l.has("s") && r.has("s")) {
                val ls = l.getString("s"); val rs = r.getString("s")
                val lp = parse(ls); val rp = parse(rs)
                if (lp != null && rp != null) {
                    // If base has no parseable text, deep() sees ABSENT and falls through to its
                    // conflict rules.
                    val bp = b0?.optString("s", null)?.let { parse(it) } ?: ABSENT
                    // deep() yielding ABSENT falls back to the local value; the result is stored
                    // back as text.
                    return JSONObject().put("s", deep(bp, lp, rp).let { if (it === ABSENT) lp else it }.toString())
                }
            }
            if (l.has("set") && r.has("set")) {
                val bs = (b0?.optJSONArray("set")?.let(::strings)) ?: emptySet()
                val ls = strings(l.getJSONArray("set"))
                val rs = strings(r.getJSONArray("set"))
                // Example: base {a,b}, local {a,b,c}, remote {a} gives removed {b}, so the result
                // is {a,c}.
                val removed = (bs - ls) + (bs - rs)
                return JSONObject().put("set", JSONArray(((ls + rs) - removed).toSortedSet().toList()))
            }
        }
        return pick(l, r)
    }

    /**
     * Only text whose first non-blank character is { or [ is tried; malformed JSON gives null, as
     * does anything else.
     */
    private fun parse(s: String): Any? = when (s.trimStart().firstOrNull()) {
        '{' -> runCatching { JSONObject(s) }.getOrNull()
        '[' -> runCatching { JSONArray(s) }.getOrNull()
        else -> null
    }

    private fun strings(a: JSONArray) = (0 until a.length()).map { a.getString(it) }.toSet()

    /** Deep causal merge: per-key for objects, id-matched & time-ordered for lists, else LWW. */
    private fun deep(b: Any, l: Any, r: Any): Any {
        if (same(l, r)) return l
        if (same(l, b)) return r     // one side unchanged vs base → take the change (incl. deletion)
        if (same(r, b)) return l
        if (l === ABSENT) return r
        if (r === ABSENT) return l
        // Base is used for the list only if it is also an array; otherwise every item counts as
        // new.
        if (l is JSONArray && r is JSONArray) return mergeList(b as? JSONArray, l, r)
        if (l is JSONObject && r is JSONObject) {
            // Flat records with a timestamp are treated as one unit, and the newer one wins
            // instead of mixing fields.
            if (isRecord(l) && isRecord(r)) return newer(l, r)
            val b0 = b as? JSONObject
            return JSONObject().also { out ->
                for (f in (l.keys().asSequence() + r.keys().asSequence()).toSet()) {
                    val v = deep(b0?.opt(f) ?: ABSENT, l.opt(f) ?: ABSENT, r.opt(f) ?: ABSENT)
                    if (v !== ABSENT) out.put(f, v)
                }
            }
        }
        return pick(l, r)   // typed conflict / scalars / missing base → last-writer-wins
    }

    private fun mergeList(b: JSONArray?, l: JSONArray, r: JSONArray): JSONArray {
        val bm = b?.let { byId(it) } ?: emptyMap()
        val lm = byId(l); val rm = byId(r)
        val out = ArrayList<Any>()
        for ((id, lv) in lm) {
            val rv = rm[id]; val bv = bm[id] ?: ABSENT
            when {
                // An item present on both sides is merged recursively and dropped only if that
                // merge yields ABSENT.
                rv != null -> deep(bv, lv, rv).takeIf { it !== ABSENT }?.let(out::add)
                bv !== ABSENT && same(lv, bv) -> Unit   // local didn't touch → adopt removal
                else -> out.add(lv)                     // remote lacks it, local changed or new → KEEP
            }
        }
        for ((id, rv) in rm) {
            if (id in lm) continue
            val bv = bm[id] ?: ABSENT
            // Items whose id only remote has are skipped only when remote kept them unchanged from
            // base.
            if (bv !== ABSENT && same(rv, bv)) continue   // local deleted, remote untouched → adopt
            out.add(rv)                                   // otherwise KEEP
        }
        // When every item has a numeric value under the same time key, the list is sorted newest
        // first. For example, [{time:1},{time:5}] becomes [{time:5},{time:1}].
        val key = timeKey(out)
        if (key != null && out.size > 1) out.sortByDescending { (it as JSONObject).optLong(key) }
        return JSONArray(out)
    }

    /**
     * Key combinations are tried in order; the first whose keys are all present and non-null
     * identifies the item.
     */
    private val ID_KEYS = listOf(
        listOf("apiName", "url"),
        listOf("apiName", "data"),
        listOf("internalName"),
        listOf("url"),
        listOf("id"),
        listOf("data"),
        listOf("name"),
    )

    private fun idOf(v: Any): String {
        if (v is JSONObject) {
            for (keys in ID_KEYS) {
                // {apiName:"A", url:"u"} gets the id "A|u".
                if (keys.all { v.has(it) && !v.isNull(it) }) return keys.joinToString("|") { v.get(it).toString() }
            }
        }
        // Items with no identifying keys are identified by their canonical text, so equal items
        // share an id.
        return canon(v)
    }

    private fun byId(arr: JSONArray) = linkedMapOf<String, Any>().apply {
        // Within one list, a later item with an id already seen is discarded.
        for (i in 0 until arr.length()) { val v = arr.get(i); putIfAbsent(idOf(v), v) }
    }

    private val TIME_KEYS = listOf("updatedAt", "addedAt", "watchedAt", "lastWatched", "time", "date", "modified", "created")

    private fun timeKey(items: List<Any>): String? {
        if (items.isEmpty() || items.any { it !is JSONObject }) return null
        // Only a key that is numeric in every item qualifies; otherwise the order is left as
        // built.
        return TIME_KEYS.firstOrNull { k -> items.all { (it as JSONObject).opt(k) is Number } }
    }

    /**
     * A record has no nested objects or arrays and at least one numeric time key.
     */
    private fun isRecord(o: JSONObject) =
        o.keys().asSequence().all { k -> o.opt(k).let { it !is JSONObject && it !is JSONArray } } &&
            TIME_KEYS.any { o.opt(it) is Number }

    private fun newer(l: JSONObject, r: JSONObject): JSONObject {
        val k = TIME_KEYS.firstOrNull { l.opt(it) is Number && r.opt(it) is Number }
        // Ties, or no time key shared by both, keep local.
        return if (k != null && r.getLong(k) > l.getLong(k)) r else l
    }

    /**
     * Local wins unless it is missing.
     */
    private fun pick(l: Any, r: Any) = if (l !== ABSENT) l else r

    /**
     * A private sentinel for a missing value, kept apart from JSONObject.NULL, which is a real
     * value.
     */
    private val ABSENT: Any = Any()
    /**
     * ABSENT equals only itself; other values are compared by canonical text.
     */
    private fun same(a: Any, b: Any) = a === b || (a !== ABSENT && b !== ABSENT && canon(a) == canon(b))

    /** Deterministic JSON (sorted keys) so equality is order-independent. */
    fun canon(v: Any?): String = when {
        // JSON null and Kotlin null print the same, so they compare equal.
        v == null || v == JSONObject.NULL -> "null"
        v is JSONObject -> v.keys().asSequence().sorted().joinToString(",", "{", "}") { k ->
            "${JSONObject.quote(k)}:${canon(v.opt(k))}"
        }
        v is JSONArray -> (0 until v.length()).joinToString(",", "[", "]") { canon(v.opt(it)) }
        v is String -> JSONObject.quote(v)
        // Integral numbers print as longs, so 2 and 2.0 both give "2" and compare equal.
        v is Number -> if (v.toDouble() == v.toLong().toDouble()) v.toLong().toString() else v.toString()
        else -> v.toString()
    }
}

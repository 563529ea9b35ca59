/*
 * Holds the active UI language and its dictionary as process-wide state, and translates English
 * literals into that language. load picks the language from the stored setting or the device
 * locale, reads the matching JSON asset, and parse splits it into verbatim entries and regex
 * templates. tr sends every literal through translate, which takes the maps as parameters and
 * touches no global state. change, load and use all end by swapping the maps and bumping version.
 * Until load or use has run, both maps are empty and tr returns its input.
 */
package io.github.zenvevio.cloudstream

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlin.text.Regex
import org.json.JSONObject
import java.util.ArrayList
import java.util.HashMap
import java.util.LinkedHashMap
import java.util.Locale

object I18n {
    var current by mutableStateOf("en")
        private set

    // Bumped on every language change so readers recompose after a live switch.
    var version by mutableStateOf(0)
        private set

    /**
     * Only these two codes count as right-to-left; every other language, including the
     * system-default entry, is laid out left to right.
     */
    val rtl: Boolean get() = current == "ur" || current == "ar"

    // Languages exposed in the picker. Add new ones here once their
    // assets/i18n/<code>.json exists — otherwise they fall back to English.
    val languages: LinkedHashMap<String, String> = linkedMapOf(
        "" to "System default",
        "en" to "English",
        "ur" to "اردو (Urdu)",
        "hi" to "हिन्दी (Hindi)",
        "ar" to "العربية (Arabic)",
        "es" to "Español (Spanish)",
        "fr" to "Français (French)",
        "pt" to "Português (Portuguese)",
        "tr" to "Türkçe (Turkish)",
        "id" to "Bahasa Indonesia (Indonesian)",
    )

    /**
     * Verbatim English-to-target entries, replaced whole on each load or use and never edited in
     * place.
     */
    private var exact: Map<String, String> = emptyMap()
    /**
     * Placeholder templates, tried in list order by translate.
     */
    private var templates: List<Pair<Regex, String>> = emptyList()

    fun load() {
        val stored = Settings.appLanguage
        val chosen = stored.ifBlank { Locale.getDefault().language }
        // A stored code wins; if it is blank the device locale is used. A code outside the picker
        // (say "de") becomes "en". An empty locale matches the "" entry, which ifBlank turns into
        // "en".
        current = if (chosen in languages.keys) chosen.ifBlank { "en" } else "en"
        // English never reads an asset. A missing or unreadable file yields null, which parse
        // turns into empty maps, so strings pass through untranslated.
        val json = if (current == "en") null else runCatching {
            App.context.assets.open("i18n/$current.json").bufferedReader().use { it.readText() }
        }.getOrNull()
        val (e, t) = parse(json)
        exact = e
        templates = t
        // Bumped even when the language did not change, so a reload still triggers readers.
        version++
    }

    fun change(code: String) {
        Settings.appLanguage = code
        load()
    }

    // Activate a dictionary (English-keyed JSON) so the app re-renders in
    // `code` immediately, without a restart.
    internal fun use(code: String, json: String) {
        // Unlike change, this neither checks the code against languages nor saves it to Settings.
        current = code
        val (e, t) = parse(json)
        exact = e
        templates = t
        version++
    }

    // English literal -> active language. English (or no dictionary) returns the
    // source unchanged. Unknown strings fall through untranslated.
    fun tr(english: String): String {
        if (current == "en") return english
        return translate(english, exact, templates)
    }

    // Pure translation core (no global state). Looks up a verbatim dictionary
    // hit first, then a "{}"-placeholder template, and returns `english`
    // unchanged when nothing matches.
    internal fun translate(
        english: String,
        exact: Map<String, String>,
        templates: List<Pair<Regex, String>>,
    ): String {
        // Empty input is returned before any lookup, so a template can never match it.
        if (english.isEmpty()) return english
        exact[english]?.let { return it }
        // The first template whose regex matches the whole string wins, so a partial match never
        // applies.
        for ((regex, tpl) in templates) {
            val match = regex.matchEntire(english) ?: continue
            var ref = 0
            // Example: template "{} ago" with value "hace {}" turns "3 days ago" into "hace 3
            // days". If "3 days" is itself an exact key, its translation is used instead. Only
            // bare "{}" advances ref, and an index with no captured group becomes "".
            return tpl.replace(Regex("\\{(\\d*)\\}")) { m ->
                // Explicit 1-based "{N}" group index, or auto-increment for bare "{}".
                val idx = m.groupValues[1].toIntOrNull() ?: ++ref
                // Translate captured dynamic fragments through the exact dict too,
                // so templates holding an English word ("{} episodes", "{} ago")
                // translate while numbers/labels pass through unchanged.
                match.groupValues.getOrNull(idx)?.let { exact[it] ?: it } ?: ""
            }
        }
        // No exact entry and no template matched.
        return english
    }

    // Parses a dictionary. "{}" in a key marks a dynamic fragment: it compiles
    // to a "(.+?)" capture so both sides carry it through (key fragment -> group
    // N, value "{N}"); a trailing "{}" also captures to end-of-string.
    internal fun parse(json: String?): Pair<Map<String, String>, List<Pair<Regex, String>>> {
        // Null or blank input gives empty maps instead of an error.
        if (json.isNullOrBlank()) return emptyMap<String, String>() to emptyList()
        val obj = JSONObject(json)
        val exact = HashMap<String, String>()
        val templates = ArrayList<Pair<Regex, String>>()
        val keys = obj.keys()
        while (keys.hasNext()) {
            val key = keys.next()
            val value = obj.optString(key)
            // Blank values are skipped, so those keys keep showing English.
            if (value.isBlank()) continue
            if (key.contains("{}")) {
                // "Watched {} of {}" splits into "Watched ", " of " and "", and these are escaped
                // and joined with lazy groups. The empty trailing piece leaves the pattern ending
                // in a group, and matchEntire stretches that group to the end of the string.
                val pattern = key.split("{}").joinToString("(.+?)") { Regex.escape(it) }
                templates.add(Regex(pattern) to value)
            } else {
                exact[key] = value
            }
        }
        return exact to templates
    }
}

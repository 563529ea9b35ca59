/*
 * Keeps the theme choices in Compose state and mirrors each change into the active profile's
 * preferences. load reads every key once, falling back to a default when a value is missing,
 * malformed or out of range. The change functions then set the state and write the matching key.
 * Presets and custom themes are applied through those same functions, and getPreset and getCustom
 * compare the live state back against them to find which one is selected.
 */
package io.github.zenvevio.cloudstream.ui

import android.content.SharedPreferences
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import io.github.zenvevio.cloudstream.Images
import io.github.zenvevio.cloudstream.Settings
import org.json.JSONArray
import org.json.JSONObject

/**
 * Holds the user's theme picks as Compose state so changing a theme
 * re-renders whatever reads it. Picks are saved in the active profile's prefs.
 */
object ThemeState {
    /**
     * This is a getter, not a stored value, so every read and write goes to whatever
     * Settings.profilePrefs returns at that moment; if it returns a different object, load must
     * run again for this state to match it.
     */
    private val prefs get() = Settings.profilePrefs

    /**
     * The setters are private so all writes go through the change functions, which keeps the state
     * and the prefs in step.
     */
    var mode by mutableStateOf(ThemeMode.CINEMA); private set
    var accentHex by mutableStateOf(Accent.GOLD.hex); private set
    /** null = single-colour accent; otherwise the gradient's second colour. */
    var accent2Hex by mutableStateOf<String?>(null); private set
    /** Background tint index, 0..2. */
    var tint by mutableStateOf(0); private set
    /** When on, the accent follows the colours in the current content's artwork. */
    var fromArtwork by mutableStateOf(false); private set
    /** Live colour sampled from the current content's artwork (runtime only, not saved). */
    var artwork by mutableStateOf<Color?>(null)
    /** Effects toggles (default on) -- users can turn them off for flat/low-power visuals. */
    var blur by mutableStateOf(true); private set
    var grain by mutableStateOf(true); private set
    var motion by mutableStateOf(Motion.NORMAL); private set
    /** Up to 5 saved custom themes (most-recently-saved last). */
    var customThemes by mutableStateOf<List<CustomTheme>>(emptyList()); private set
    /** Logo colour: rainbow gradient (default) or the user's accent colour. */
    var logoRainbow by mutableStateOf(true); private set

    /**
     * Each read tolerates bad stored data: an unknown enum name makes valueOf throw and
     * runCatching falls back to the default, and an accent that fails HEX falls back to
     * Accent.GOLD.
     */
    fun load() {
        mode = runCatching { ThemeMode.valueOf(prefs.getString("theme_mode", null) ?: "CINEMA") }
            .getOrDefault(ThemeMode.CINEMA)
        accentHex = prefs.getString("theme_accent", null)?.takeIf { HEX.matches(it) } ?: Accent.GOLD.hex
        accent2Hex = prefs.getString("theme_accent2", null)?.takeIf { HEX.matches(it) }
        // A stored 5 becomes 2 and a stored -1 becomes 0.
        tint = prefs.getInt("theme_tint", 0).coerceIn(0, 2)
        fromArtwork = prefs.getBoolean("theme_artwork", false)
        // Low-memory devices start with blur off (the user can still re-enable it).
        blur = prefs.getBoolean("theme_blur", !Images.lowMemoryDevice)
        grain = prefs.getBoolean("theme_grain", true)
        motion = runCatching { Motion.valueOf(prefs.getString("theme_motion", null) ?: "NORMAL") }
            .getOrDefault(Motion.NORMAL)
        // Corrupt JSON empties the whole list instead of failing load.
        customThemes = runCatching { parseCustom(prefs.getString("theme_custom", null)) }
            .getOrDefault(emptyList())
        // Only the exact value "accent" turns the rainbow off, so a missing or unknown value keeps
        // the default.
        logoRainbow = prefs.getString("theme_logo", null) != "accent"
    }

    fun changeLogo(rainbow: Boolean) { logoRainbow = rainbow; prefs.edit().putString("theme_logo", if (rainbow) "rainbow" else "accent").apply() }
    fun changeMode(m: ThemeMode) { mode = m; prefs.edit().putString("theme_mode", m.name).apply() }
    fun changeAccent(hex: String) { accentHex = hex; prefs.edit().putString("theme_accent", hex).apply() }
    fun changeAccent2(hex: String?) { accent2Hex = hex; prefs.edit().putString("theme_accent2", hex).apply() }
    /**
     * The value is clamped before it is stored, so the state and the saved int hold the same 0..2
     * value.
     */
    fun changeTint(t: Int) { tint = t.coerceIn(0, 2); prefs.edit().putInt("theme_tint", tint).apply() }
    fun changeFromArtwork(on: Boolean) { fromArtwork = on; prefs.edit().putBoolean("theme_artwork", on).apply() }
    fun changeBlur(on: Boolean) { blur = on; prefs.edit().putBoolean("theme_blur", on).apply() }
    fun changeGrain(on: Boolean) { grain = on; prefs.edit().putBoolean("theme_grain", on).apply() }
    fun changeMotion(m: Motion) { motion = m; prefs.edit().putString("theme_motion", m.name).apply() }

    /** Apply a preset in one go (mode + accent + gradient, tint reset). */
    fun apply(p: ThemePreset) { changeMode(p.mode); changeAccent(p.accent); changeAccent2(p.accent2); changeTint(0) }

    /** Preset whose full look matches the current (mode, accent, gradient,
     *  tint), or null for a hand-picked mix. */
    fun getPreset(): ThemePreset? = ThemePreset.entries.find {
        // A missing gradient colour on either side compares as an empty string, so null matches
        // null, and the hex comparison ignores case, so "#FFCF33" matches GOAT_GOLD. find returns
        // the first match in declaration order.
        it.mode == mode &&
            it.accent.equals(accentHex, ignoreCase = true) &&
            (it.accent2 ?: "").equals(accent2Hex ?: "", ignoreCase = true) &&
            tint == 0
    }

    fun apply(t: CustomTheme) { changeMode(t.mode); changeAccent(t.accent); changeAccent2(t.accent2); changeTint(t.tint) }
    /** Custom theme whose full look matches the current selection, or null. */
    fun getCustom(): CustomTheme? = customThemes.firstOrNull {
        // This is the same comparison as getPreset, except that tint must equal the saved tint; if
        // two entries share a look, the earliest one in the list wins.
        it.mode == mode && it.accent.equals(accentHex, ignoreCase = true) &&
            (it.accent2 ?: "").equals(accent2Hex ?: "", ignoreCase = true) && it.tint == tint
    }

    /** Save the current mode/accent/gradient/tint as a named theme (keeps the
     *  most recent 5); re-saving the same name replaces it. */
    fun saveCustom(name: String) {
        // Surrounding spaces are trimmed, so " Dusk " and "Dusk" are the same entry.
        val n = name.trim().ifBlank { "My theme" }
        val t = CustomTheme(n, mode, accentHex, accent2Hex, tint)
        // Any entry with the same name is dropped first, then the new one is appended and only the
        // last five are kept. For example, with A..E saved, saving F leaves B..F, while re-saving
        // C leaves A, B, D, E, C.
        customThemes = (customThemes.filter { it.name != n } + t).takeLast(5)
        prefs.edit().putString("theme_custom", customJson(customThemes)).apply()
    }

    fun deleteCustom(t: CustomTheme) {
        customThemes = customThemes - t
        prefs.edit().putString("theme_custom", customJson(customThemes)).apply()
    }

    /**
     * A null gradient colour is written as an empty string.
     */
    internal fun customJson(list: List<CustomTheme>): String = JSONArray(list.map { t ->
        JSONObject().put("name", t.name).put("mode", t.mode.name).put("accent", t.accent)
            .put("accent2", t.accent2 ?: "").put("tint", t.tint)
    }).toString()

    internal fun parseCustom(json: String?): List<CustomTheme> {
        if (json.isNullOrBlank()) return emptyList()
        val arr = JSONArray(json)
        // Entries that are not objects, or whose accent fails HEX, are skipped instead of failing
        // the whole list; the other fields fall back to defaults or are clamped.
        return (0 until arr.length()).mapNotNull { i ->
            val o = arr.optJSONObject(i) ?: return@mapNotNull null
            val acc = o.optString("accent").takeIf { HEX.matches(it) } ?: return@mapNotNull null
            CustomTheme(
                name = o.optString("name", "My theme"),
                mode = runCatching { ThemeMode.valueOf(o.optString("mode")) }.getOrDefault(ThemeMode.CINEMA),
                accent = acc,
                accent2 = o.optString("accent2").takeIf { HEX.matches(it) },
                tint = o.optInt("tint", 0).coerceIn(0, 2),
            )
        }
    }
}

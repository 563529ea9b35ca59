package io.github.zenvevio.cloudstream

import org.json.JSONArray
import org.json.JSONObject

/**
 * Shared avatar maker data.
 *
 * The engine is DiceBear drawing locally: every style is described in the
 * bundled asset avatars.json, and the avatar string carries the whole recipe —
 *
 *   dicebear:<style>?<part>=<opt>&<part>Color=<hex>...|<snapshot>
 */
object AvatarMaker {
    const val PREFIX = "dicebear:"

    /** A parsed maker avatar: concrete part options (absent = layer off). */
    data class Recipe(val style: String, val opts: Map<String, String>)

    /** The selectable styles, id to display name, in picker order. */
    val styles = linkedMapOf(
        "adventurer" to "Adventurer",
        "lorelei" to "Lorelei",
        "notionists" to "Notionists",
        "bigSmile" to "Big Smile",
    )

    /** Supplies the style data (the bundled avatars.json); replaceable. */
    var source: () -> String = {
        App.context.assets.open("avatars.json").bufferedReader().use { it.readText() }
    }
    @Volatile
    private var data: JSONObject? = null
    private fun data(): JSONObject = data ?: synchronized(this) {
        data ?: JSONObject(source()).also { data = it }
    }
    private fun style(id: String): JSONObject = data().getJSONObject(id)

    /**
     * Parse the recipe out of a maker avatar, ignoring anything after the '|'
     * snapshot separator. Returns null for other avatars or unknown styles.
     */
    fun parse(avatar: String): Recipe? {
        val core = avatar.substringBefore('|')
        if (!core.startsWith(PREFIX)) return null
        val style = core.removePrefix(PREFIX).substringBefore('?').takeIf { it in styles }
            ?: return null
        val opts = core.substringAfter('?', "").split('&').mapNotNull { kv ->
            val (part, value) = kv.split('=', limit = 2).takeIf { it.size == 2 } ?: return@mapNotNull null
            if (!part.matches(Regex("[a-zA-Z]+")) || !value.matches(Regex("[a-zA-Z0-9_-]+"))) null
            else part to value
        }.toMap()
        return Recipe(style, opts)
    }

    /** Canonical serialization: the non-empty options, sorted by key. */
    fun encode(r: Recipe): String =
        PREFIX + r.style + "?" + r.opts.entries
            .filter { it.value.isNotEmpty() }
            .sortedBy { it.key }
            .joinToString("&") { "${it.key}=${it.value}" }

    /**
     * The recipe of a maker avatar; any other string gets a stable preset
     * picked by the hash of its part before the '|'.
     */
    fun resolve(avatar: String): Recipe = parse(avatar)
        ?: presets().let { it[Math.floorMod(avatar.substringBefore('|').hashCode(), it.size)] }

    // ── presets ───────────────────────────────────────────────────────────

    /** The preset looks of one style, background keys left out. */
    fun presets(style: String): List<Recipe> =
        style(style).getJSONArray("presets").let { arr ->
            (0 until arr.length()).map { i ->
                val o = arr.getJSONObject(i)
                Recipe(style, o.keys().asSequence()
                    .filterNot { it.contains("ackground") }
                    .associateWith { o.getString(it) })
            }
        }

    /** Every style's presets, styles in picker order. */
    fun presets(): List<Recipe> = styles.keys.flatMap { presets(it) }

    // ── renderer ──────────────────────────────────────────────────────────

    /**
     * Compose the SVG: component placeholders in the style's body are filled
     * from the recipe, recursing at most five levels deep, then colour tokens
     * are replaced (black when unset or invalid).
     */
    fun svg(r: Recipe): String {
        val d = style(r.style)
        val components = d.getJSONObject("components")
        return buildString {
            append("<svg xmlns=\"http://www.w3.org/2000/svg\" viewBox=\"").append(d.getString("viewBox"))
            append("\" fill=\"none\" shape-rendering=\"auto\">")
            append(fill(r, components, d.getString("body")))
            append("</svg>")
        }
    }

    private fun fill(r: Recipe, components: JSONObject, s: String, depth: Int = 0): String =
        TAG.replace(s) { m ->
            if (depth >= 5) return@replace ""
            val part = m.groupValues[1]
            val p = r.opts[part]?.takeIf { it.isNotEmpty() } ?: return@replace ""
            components.optJSONObject(part)?.optString(p, "")?.takeIf { it.isNotEmpty() }
                ?.let { fill(r, components, it, depth + 1) } ?: ""
        }.replace(COLOR) { m ->
            "#" + (r.opts[m.groupValues[1] + "Color"]?.takeIf { it.matches(HEX) } ?: "000000")
        }

    // ── the maker ─────────────────────────────────────────────────────────

    /** One option carousel; colour swatches share it with their part "Color"-suffixed. */
    data class Part(val key: String, val label: String, val values: List<String>, val colour: Boolean = false)
    /** One page of the maker, its parts in order. */
    data class Tab(val label: String, val parts: List<Part>)

    private val labels = mapOf(
        "hair" to "Hair", "hairAccessories" to "Hair clips",
        "head" to "Head", "base" to "Head", "face" to "Face",
        "eyes" to "Eyes", "eyebrows" to "Eyebrows", "brows" to "Eyebrows",
        "mouth" to "Mouth", "lips" to "Mouth", "nose" to "Nose", "beard" to "Beard",
        "freckles" to "Freckles", "features" to "Details", "glasses" to "Glasses",
        "earrings" to "Earrings", "accessories" to "Accessories",
        "body" to "Clothes", "bodyIcon" to "Badge", "gesture" to "Hands",
        "skin" to "Skin",
    )
    private val tabOf = mapOf(
        "hair" to "Hair", "hairAccessories" to "Hair",
        "head" to "Face", "base" to "Face", "face" to "Face", "skin" to "Face",
        "nose" to "Face", "beard" to "Face", "freckles" to "Face", "features" to "Face",
        "eyes" to "Expression", "eyebrows" to "Expression", "brows" to "Expression",
        "mouth" to "Expression", "lips" to "Expression",
        "glasses" to "Extras", "earrings" to "Extras", "accessories" to "Extras",
        "body" to "Extras", "bodyIcon" to "Extras", "gesture" to "Extras",
    )

    /** Part tiles in carousel order — the wizard's option set. Parts with no
     *  (or a single) option are skipped; the style's palette adds the part's
     *  "Color" carousel next to it. */
    fun tabs(style: String): List<Tab> {
        val d = style(style)
        val options = d.getJSONObject("options")
        val palettes = d.getJSONObject("palettes")
        val probs = d.getJSONObject("probs")
        val out = mutableListOf<Pair<String, Part>>()
        for (key in options.keys()) {
            val opts = options.getJSONArray(key).let { a ->
                (0 until a.length()).map { a.getString(it) }.sorted()
            }
            // single-option parts are skipped, except beard
            if (opts.size <= 1 && key != "beard") continue
            // a part with a probability may be left off, offered as an empty option
            val values = (if (probs.has(key)) listOf("") else emptyList()) + opts
            out += (tabOf[key] ?: "Extras") to Part(key, labels[key]
                ?: if (key.isEmpty()) key else key[0].uppercase() + key.substring(1), values)
            if (palettes.has(key)) {
                out += (tabOf[key] ?: "Extras") to Part(
                    key + "Color", (labels[key] ?: key) + " colour",
                    swatches(key, palettes.getJSONArray(key)), colour = true)
            }
        }
        // the skin colour carousel goes on the Face tab
        if (palettes.has("skin")) {
            out += "Face" to Part("skinColor", "Skin",
                swatches("skin", palettes.getJSONArray("skin")), colour = true)
        }
        return listOf("Hair", "Face", "Expression", "Extras").mapNotNull { t ->
            out.filter { it.first == t }.map { it.second }.takeIf { it.isNotEmpty() }
                ?.let { Tab(t, it) }
        }
    }

    private val hairColours = listOf("0e0e0e", "2c1b18", "3b2219", "6a4e35", "724133", "8d4a43", "a55728", "b58143", "c93305", "cb6820", "d6b370", "e8e1e1", "ecdcbf", "f4d150")
    private val skinColours = listOf("ffdbb4", "edb98a", "f8d25c", "fd9841", "d08b5b", "ae5d29", "9e5622", "763900", "614335")
    private val inkColours = listOf("000000", "262e33", "3c4f5c", "25557c", "5199e4", "65c9ff", "929598", "e6e6e6", "ffffff")

    /** Swatch rows: the style's own palette for the part followed by the
     *  shared row for that kind of part, without duplicates. */
    private fun swatches(key: String, own: JSONArray): List<String> {
        val merged = (0 until own.length()).map { own.getString(it).removePrefix("#") } +
            when (key) { "hair" -> hairColours; "skin" -> skinColours; else -> inkColours }
        return merged.distinct()
    }

    /** The maker's "random": a random preset with every part re-rolled; only
     *  optional parts may come out empty. */
    fun surprise(style: String): Recipe {
        val opts = HashMap(presets(style).random().opts)
        for (part in tabs(style).flatMap { it.parts }) opts[part.key] =
            if (part.colour) part.values.random()
            else part.values.filter { it.isNotEmpty() || part.key in setOf(
                "glasses", "beard", "earrings", "hairAccessories",
                "accessories", "freckles", "features", "gesture", "bodyIcon"
            ) }.random()
        return Recipe(style, opts)
    }

    private val TAG = Regex("\\{\\{component:([a-zA-Z]+)\\}\\}")
    private val COLOR = Regex("\\{\\{color:([a-zA-Z]+)\\}\\}")
    private val HEX = Regex("[0-9a-fA-F]{6}")
}

/*
 * Keeps the app's settings in SharedPreferences as strings. Each key goes either to the global
 * "app_settings" store or to the active profile's store, depending on whether it is in
 * PROFILE_KEYS. Every property reads through str and writes through put, and both call store(key),
 * so a key's location is decided in one place. Getters parse the string back and fall back to a
 * default when the key is missing or the text does not parse. Several numeric getters also clamp
 * the value on read. migrateToProfiles copies profile-scoped strings out of the global store once,
 * guarded by a marker key.
 */
package io.github.zenvevio.cloudstream

import android.content.Context
import android.content.SharedPreferences

/** App-wide preferences backed by SharedPreferences. Only small scalars / enum names / simple
 *  lists are stored here. */
object Settings {

    /** Keys that belong to a *profile* rather than the whole app. They are read and
     *  written through [profilePrefs] instead, so the getters did not have to change.
     *  Anything not listed here stays global. */
    private val PROFILE_KEYS = setOf(
        "auto_play", "auto_play_next", "skip_buttons", "auto_skip",
        "subtitle_language", "preferred_quality", "player_volume",
        "hero_slider", "anti_spoiler", "player_equalizer", "audio_language",
        "subtitle_size", "subtitle_color", "subtitle_outline", "subtitle_background",
        "subtitle_font", "subtitle_bold", "subtitle_italic", "subtitle_outline_color", "subtitle_edge",
        "subtitle_bg_color", "subtitle_bg_opacity", "subtitle_height", "subtitle_align",
        "subtitle_no_captions", "subtitle_no_ads", "subtitle_upper", "player_zoom",
        "last_home_provider", "home_plugin_file",
        "show_nsfw", "theme_mode", "theme_accent", "theme_wallpaper", "theme_wallpaper_dim",
        "theme_wallpaper_blur")

    /**
     * The global store. Because it is a getter, it asks the context for the store on every access
     * rather than holding one. profilePrefs below works the same way, so Profiles.file is called
     * again on each read or write. Whatever name it returns at that moment is the store used,
     * which means a profile change takes effect on the next access.
     */
    private val prefs: SharedPreferences
        get() = App.context.getSharedPreferences("app_settings", Context.MODE_PRIVATE)
    /** The active profile's copy of the settings above. */
    val profilePrefs: SharedPreferences
        get() = App.context.getSharedPreferences(Profiles.file("profile_settings"), Context.MODE_PRIVATE)

    /** Where a key lives. Reads and writes must share this, or a value saved in one
     *  store would be invisible in the other. */
    private fun store(key: String) = if (key in PROFILE_KEYS) profilePrefs else prefs
    /**
     * Asks for null rather than def so that only a missing key falls back. A stored empty string
     * comes back as "" and is not replaced by def. For example, after subtitleLanguage is set to
     * "", it reads back as "". Numeric getters turn a stored "" into their default only because
     * toIntOrNull returns null for it.
     */
    private fun str(key: String, def: String) = store(key).getString(key, null) ?: def
    /**
     * Every value is written as its toString text, whatever its type. For example, true becomes
     * "true", 60 becomes "60", and enums are passed in as their name. This keeps every stored
     * value a String, which str's getString call relies on. apply updates the in-memory values at
     * once and writes to disk later.
     */
    private fun put(key: String, value: Any) = store(key).edit().putString(key, value.toString()).apply()

    /** Copies existing profile-scoped settings from the app-wide store into the
     *  `profile_settings` store, once. */
    fun migrateToProfiles() {
        // The marker lives in the global store, and only its presence is checked. Any stored
        // value, even "false", counts as already migrated.
        if (prefs.contains("profiles_migrated")) return
        // Writes to the store literally named "profile_settings". It does not go through
        // Profiles.file the way profilePrefs does.
        val e = App.context.getSharedPreferences("profile_settings", Context.MODE_PRIVATE).edit()
        // Copies only keys listed in PROFILE_KEYS whose value is a String, which is everything put
        // ever writes. Keys already in the target are overwritten. The originals stay in the
        // global store, where store() no longer looks for these keys.
        for ((k, v) in prefs.all) if (k in PROFILE_KEYS && v is String) e.putString(k, v)
        // Queues the copied values before the marker is written below. A run that stops between
        // the two lines finds no marker next time and repeats the same copy.
        e.apply()
        prefs.edit().putString("profiles_migrated", "true").apply()
    }

    /** Battery-saver mode — a single master "save power" switch. Off by default. */
    var batterySaver get() = str("battery_saver", "false").toBoolean(); set(v) = put("battery_saver", v)

    /** Fullscreen player: auto-advance to the next episode. */
    var autoPlayNext get() = str("auto_play_next", "true").toBoolean(); set(v) = put("auto_play_next", v)
    /** Fullscreen player: show the skip buttons. */
    var skipButtons get() = str("skip_buttons", "true").toBoolean(); set(v) = put("skip_buttons", v)
    /** Fullscreen player: automatically skip detected segments. Off by default. */
    var autoSkip get() = str("auto_skip", "false").toBoolean(); set(v) = put("auto_skip", v)

    /** Subtitle target language. Empty by default. */
    var subtitleLanguage get() = str("subtitle_language", ""); set(v) = put("subtitle_language", v)

    /** MDBList API key. Empty by default. */
    var mdblistKey get() = str("mdblist_key", ""); set(v) = put("mdblist_key", v)
    /** MDBList links, one per line. */
    var mdblistLinks: List<String>
        get() = str("mdblist_links", "").lines().map { it.trim() }.filter { it.isNotBlank() }
        set(v) = put("mdblist_links", v.joinToString("\n"))

    /** UI language — `""` = not set (the default), otherwise a language tag. */
    var appLanguage get() = str("app_language", ""); set(v) = put("app_language", v)

    /** How YouTube previews play (`youtube_look`), `"auto"` by default. */
    var youtubeLook get() = str("youtube_look", "auto"); set(v) = put("youtube_look", v)

    /** Music settings: country (`""` = not chosen) and the languages you listen to,
     *  stored as a comma list. */
    var musicCountry get() = str("music_country", ""); set(v) = put("music_country", v)
    /**
     * Stored as one comma-joined string and split back on read, trimming items and dropping
     * blanks. For example, "en, ,hi" reads as ["en", "hi"]. An item that itself contains a comma
     * comes back as two items.
     */
    var musicLanguages: List<String>
        get() = str("music_languages", "").split(',').map { it.trim() }.filter { it.isNotBlank() }
        set(v) = put("music_languages", v.joinToString(","))
    /** Whether the music setup pages have been completed, and whether playback keeps
     *  going in the background (default off). */
    var musicSetupDone get() = str("music_setup", "false").toBoolean(); set(v) = put("music_setup", v)
    /**
     * Defaults to off. "music_background" is not in PROFILE_KEYS, so it is shared by every
     * profile.
     */
    var musicBackground get() = str("music_background", "false").toBoolean(); set(v) = put("music_background", v)
    /** High-quality music. Default on. */
    var musicHighQuality get() = str("music_hq", "true").toBoolean(); set(v) = put("music_hq", v)

    /** Allow downloading subtitles online. On by default. */
    var subtitleOnline get() = str("subtitle_online", "true").toBoolean(); set(v) = put("subtitle_online", v)

    /** Auto-pick the top-ranked link and play it instead of showing the source picker first. */
    var autoPlay get() = str("auto_play", "true").toBoolean(); set(v) = put("auto_play", v)

    /** Preferred stream resolution for auto-pick. */
    var preferredQuality get() = str("preferred_quality", "1080").toInt(); set(v) = put("preferred_quality", v)

    /** App-wide DNS provider; falls back to SYSTEM when the stored name is unknown. */
    var dns: DnsProvider
        get() = runCatching { DnsProvider.valueOf(str("dns", DnsProvider.SYSTEM.name)) }
            .getOrDefault(DnsProvider.SYSTEM)
        set(v) = put("dns", v.name)

    /** Auto-unblock: retry a blocked/failed source. On by default. */
    var autoUnblock get() = str("auto_unblock", "true").toBoolean(); set(v) = put("auto_unblock", v)

    /** Failed-request DNS fallback. On by default. */
    var dnsFallback get() = str("dns_fallback", "true").toBoolean(); set(v) = put("dns_fallback", v)

    /** Timeout, in seconds, for source loads. */
    var sourcesTimeoutSeconds get() = str("sources_timeout", "60").toInt()
        set(v) = put("sources_timeout", v)

    /** Auto-update installed extensions. On by default. */
    var autoUpdateExtensions get() = str("auto_update_extensions", "true").toBoolean()
        set(v) = put("auto_update_extensions", v)

    /** Player startup volume, percent (0–200). */
    var playerVolume get() = str("player_volume", "100").toIntOrNull()?.coerceIn(0, 200) ?: 100
        set(v) = put("player_volume", v)

    /** Check for a newer version on launch (on by default). */
    var checkUpdates get() = str("check_updates", "true") == "true"; set(v) = put("check_updates", v)

    /** Text scale — 1.0 = default. */
    var textScale get() = str("text_scale", "1.0").toFloatOrNull() ?: 1f
        set(v) = put("text_scale", v.toString())

    /** Home banner style: sliding featured banner (the default). */
    var heroSlider get() = str("hero_slider", "true") == "true"; set(v) = put("hero_slider", v)

    /** Anti-spoiler mode. Off by default. */
    var antiSpoiler get() = str("anti_spoiler", "false") == "true"; set(v) = put("anti_spoiler", v)

    /** Built-in player equalizer preset. Empty = off. */
    var playerEqualizer get() = str("player_equalizer", ""); set(v) = put("player_equalizer", v)

    /** Preferred audio language, stored trimmed. Empty by default. */
    var audioLanguage get() = str("audio_language", ""); set(v) = put("audio_language", v.trim())

    /** Subtitle style. Defaults: white, normal size, outline. */
    var subtitleSize get() = str("subtitle_size", "NORMAL"); set(v) = put("subtitle_size", v)
    /**
     * Kept as the raw string, with no colour parsing or validation here. Defaults to "#ffffff".
     * This key is profile-scoped.
     */
    var subtitleColor get() = str("subtitle_color", "#ffffff"); set(v) = put("subtitle_color", v)
    /**
     * The outline is clamped to 0–6 on read only; the setter stores v unchanged. For example, a
     * stored "9" reads as 6, and "abc" or "" reads as 4.
     */
    var subtitleOutline get() = str("subtitle_outline", "4").toIntOrNull()?.coerceIn(0, 6) ?: 4
        set(v) = put("subtitle_outline", v)
    /**
     * Compares against "true" exactly. Since put writes Boolean.toString, a saved true always
     * matches. Defaults to off.
     */
    var subtitleBackground get() = str("subtitle_background", "false") == "true"
        set(v) = put("subtitle_background", v)
    /** Subtitle font name, `DEFAULT` by default. */
    var subtitleFont get() = str("subtitle_font", "DEFAULT"); set(v) = put("subtitle_font", v)
    /**
     * Off by default and profile-scoped, like subtitleItalic below.
     */
    var subtitleBold get() = str("subtitle_bold", "false") == "true"
        set(v) = put("subtitle_bold", v)
    /**
     * Same exact "true" comparison as subtitleBold, with its own key.
     */
    var subtitleItalic get() = str("subtitle_italic", "false") == "true"
        set(v) = put("subtitle_italic", v)

    /** Subtitle edge style, `OUTLINE` by default. */
    var subtitleEdge get() = str("subtitle_edge", "OUTLINE")
        set(v) = put("subtitle_edge", v)
    /**
     * Defaults to black, "#000000". Stored as given, just like subtitleColor.
     */
    var subtitleOutlineColor get() = str("subtitle_outline_color", "#000000")
        set(v) = put("subtitle_outline_color", v)

    /** Box background colour + opacity (0–100). */
    var subtitleBackgroundColor get() = str("subtitle_bg_color", "#000000")
        set(v) = put("subtitle_bg_color", v)
    /**
     * Clamped to 0–100 on read. For example, a stored "150" reads as 100, and an unparsable value
     * reads as 60.
     */
    var subtitleBackgroundOpacity get() = str("subtitle_bg_opacity", "60").toIntOrNull()?.coerceIn(0, 100) ?: 60
        set(v) = put("subtitle_bg_opacity", v)

    /** Caption placement: `0` = normal, up to `3` = maximum lift. */
    var subtitleHeight get() = str("subtitle_height", "0").toIntOrNull()?.coerceIn(0, 3) ?: 0
        set(v) = put("subtitle_height", v)

    /** Subtitle text alignment, `CENTER` by default. */
    var subtitleAlign get() = str("subtitle_align", "CENTER"); set(v) = put("subtitle_align", v)

    /**
     * Off unless the stored text is exactly "true". This key is profile-scoped.
     */
    var subtitleNoCaptions get() = str("subtitle_no_captions", "false") == "true"
        set(v) = put("subtitle_no_captions", v)

    /**
     * On by default, because a missing key falls back to "true". This key is profile-scoped.
     */
    var subtitleNoAds: Boolean get() = str("subtitle_no_ads", "true") == "true"
        set(v) = put("subtitle_no_ads", v)

    /**
     * On by default. "shake_to_report" is not in PROFILE_KEYS, so the choice is global.
     */
    var shakeToReport: Boolean get() = str("shake_to_report", "true") == "true"
        set(v) = put("shake_to_report", v)

    /** ALL-CAPS subtitles. Off by default. */
    var subtitleUppercase get() = str("subtitle_upper", "false") == "true"
        set(v) = put("subtitle_upper", v)

    /** Video zoom mode and player orientation. */
    var playerZoom get() = str("player_zoom", "FIT"); set(v) = put("player_zoom", v)
    /**
     * Global, unlike player_zoom above it, because "player_orientation" is not in PROFILE_KEYS.
     * Defaults to "VIDEO".
     */
    var playerOrientation get() = str("player_orientation", "VIDEO"); set(v) = put("player_orientation", v)

    /** Performance mode. "" = unset. */
    var memoryMode get() = str("memory_mode", ""); set(v) = put("memory_mode", v)

    /** Lower-resolution images. Tri-state: `false` = off, `true` = on, `null` = unset. */
    var lowResImages: Boolean?
        get() = str("low_res_images", "").toBooleanStrictOrNull()
        set(v) = put("low_res_images", v?.toString() ?: "")

    /** Image cache size in MB. */
    var imageCacheMb get() = str("image_cache_mb", "250").toIntOrNull() ?: 250
        set(v) = put("image_cache_mb", v.toString())

    /** Seconds of video buffered ahead (10–600). */
    var bufferAheadSec get() = str("buffer_ahead_s", "60").toIntOrNull()?.coerceIn(10, 600) ?: 60
        set(v) = put("buffer_ahead_s", v.toString())

    /** Per-video buffer budget in megabytes (0–1024). `0` = auto. */
    var bufferMemoryMb get() = str("buffer_memory_mb", "0").toIntOrNull()?.coerceIn(0, 1024) ?: 0
        set(v) = put("buffer_memory_mb", v.toString())

    /** How much video must be buffered before playback starts, in **milliseconds** (300–20000). */
    var startBufferMs get() = str("start_buffer_ms", "1500").toIntOrNull()?.coerceIn(300, 20_000) ?: 1500
        set(v) = put("start_buffer_ms", v.toString())

    /** Player engine, `AUTO` by default. */
    var playerEngine get() = str("player_engine", "AUTO"); set(v) = put("player_engine", v)

    /** Engine the user chose for a given title [kind] ("extension"/"stremio" default EXO, else VLC). */
    fun engineFor(kind: String): String =
        str("player_engine_$kind", if (kind == "extension" || kind == "stremio") "EXO" else "VLC")
    /**
     * Stores under "player_engine_" plus kind, so each kind has its own key. For example, kind
     * "extension" uses "player_engine_extension". No such key is in PROFILE_KEYS, so these choices
     * are global. engineFor above reads the same key, falling back to "EXO" or "VLC" until a value
     * is set.
     */
    fun setEngineFor(kind: String, engine: String) = put("player_engine_$kind", engine)

    /** Live TV — the chosen country and source (null when never chosen). */
    var liveCountry: String?
        get() = str("live_country", "").takeIf { it.isNotBlank() }
        set(v) = put("live_country", v ?: "")
    /**
     * Setting null stores "". A blank value reads back as null, and takeIf treats whitespace-only
     * text the same way, so "  " also reads as null.
     */
    var liveSource: String?
        get() = str("live_source", "").takeIf { it.isNotBlank() }
        set(v) = put("live_source", v ?: "")

    /** Which sections are shown (all on by default). */
    var showYouTube: Boolean get() = str("show_youtube", "true").toBoolean()
        set(v) = put("show_youtube", v.toString())
    /**
     * On by default and global. The setter passes v.toString(), and put converts it again, which
     * gives the same text.
     */
    var showLiveTv: Boolean get() = str("show_livetv", "true").toBoolean()
        set(v) = put("show_livetv", v.toString())
    /**
     * Same pattern as showLiveTv: on unless "false" is stored. toBoolean is used here, so "TRUE"
     * would also count as true.
     */
    var showMusic: Boolean get() = str("show_music", "true").toBoolean()
        set(v) = put("show_music", v.toString())
    /**
     * Same pattern as the other section flags, stored under "show_sports".
     */
    var showSports: Boolean get() = str("show_sports", "true").toBoolean()
        set(v) = put("show_sports", v.toString())

    /** Ask which engine to use each time a stream opens. Off means the saved per-title
     *  choice just plays. */
    var askEngine: Boolean get() = str("ask_engine", "false").toBoolean()
        set(v) = put("ask_engine", v.toString())

    /** Volume boost, stored as a percentage (100–200). 100% is unity. */
    var volumeBoost: Int
        get() = str("volume_boost", "100").toIntOrNull()?.coerceIn(100, 200) ?: 100
        set(v) = put("volume_boost", v.coerceIn(100, 200))

    /** Audio passthrough to the receiver instead of decoding. Off by default. */
    var passthrough: Boolean get() = str("audio_passthrough", "false").toBoolean()
        set(v) = put("audio_passthrough", v.toString())

    /** Audio levelling. Off by default. */
    var levelAudio: Boolean get() = str("level_audio", "false").toBoolean()
        set(v) = put("level_audio", v.toString())
    /** Levelling strength, 1–3. Default 2. */
    var levelStrength: Int
        get() = str("level_strength", "2").toIntOrNull()?.coerceIn(1, 3) ?: 2
        set(v) = put("level_strength", v.coerceIn(1, 3))

    /** Show adult (NSFW) content on this profile. Off by default. */
    var showNsfw get() = str("show_nsfw", "false") == "true"
        set(v) {
            // The value is written before the filter sync runs. Because apply updates the
            // in-memory store at once, any read of show_nsfw after this line returns the new
            // value, even before the disk write finishes.
            put("show_nsfw", v)
            // Keep the content filter in step with the new value.
            ContentFilter.syncAdult()
        }

    /** UI layout mode, "auto" by default. */
    var layout get() = str("layout", "auto"); set(v) = put("layout", v)

    /** Providers pinned in the Home tab, one per line. */
    var pinnedProviders: List<String>
        get() = str("pinned_providers", "").split('\n').filter { it.isNotBlank() }
        set(v) = put("pinned_providers", v.joinToString("\n"))

    /** The last Home provider and Home plugin file (null when unset). */
    var lastHomeProvider: String?
        get() = str("last_home_provider", "").takeIf { it.isNotBlank() }
        set(v) = put("last_home_provider", v ?: "")
    /**
     * Profile-scoped, like lastHomeProvider above. null is stored as "", and blank text reads back
     * as null.
     */
    var homePluginFile: String?
        get() = str("home_plugin_file", "").takeIf { it.isNotBlank() }
        set(v) = put("home_plugin_file", v ?: "")

    /** Enabled extension languages (lower-case codes). */
    var extensionLanguages: Set<String>
        get() = str("extension_languages", "").split(',').map { it.trim().lowercase() }.filter { it.isNotEmpty() }.toSet()
        set(v) = put("extension_languages", v.joinToString(","))

    /** Enabled extension media types. */
    var mediaTypes: Set<String>
        get() = str("media_types", "").split(',').map { it.trim() }.filter { it.isNotEmpty() }.toSet()
        set(v) = put("media_types", v.joinToString(","))

    /** Install newly-added extensions automatically. Off by default. */
    var autoInstallExtensions get() = str("auto_install_extensions", "false").toBoolean()
        set(v) = put("auto_install_extensions", v)

    /** Prepare-sources switch, on by default. */
    var prepareSources get() = str("prepare_sources", "true").toBoolean(); set(v) = put("prepare_sources", v)

    /** Parallel connections per download (1–16). */
    var downloadConnections get() = str("download_connections", "8").toIntOrNull()?.coerceIn(1, 16) ?: 8
        set(v) = put("download_connections", v.coerceIn(1, 16))

    /** Ask where to save when a download starts. On by default. */
    var downloadAsk get() = str("download_ask", "true").toBoolean(); set(v) = put("download_ask", v)

    /** How many downloads run at once (1–5). */
    var parallelDownloads get() = str("parallel_downloads", "2").toIntOrNull()?.coerceIn(1, 5) ?: 2
        set(v) = put("parallel_downloads", v.coerceIn(1, 5))

    /** Show the short animation at app startup. On by default. */
    var startupAnimation get() = str("startup_animation", "true").toBoolean(); set(v) = put("startup_animation", v)

    /** HDR output mode, `AUTO` by default. */
    var hdrOutput get() = str("hdr_output", "AUTO"); set(v) = put("hdr_output", v)
}

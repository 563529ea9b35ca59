package io.github.zenvevio.cloudstream

import android.content.Context
import android.content.SharedPreferences
import android.telephony.TelephonyManager
import android.util.Log
import android.util.Xml
import com.elvarex.cloudstream3.app
import java.io.BufferedInputStream
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.InterruptedIOException
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.URI
import java.net.URLDecoder
import java.net.URLEncoder
import java.net.UnknownHostException
import java.security.MessageDigest
import java.security.cert.CertificateException
import java.time.LocalDateTime
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Collections
import java.util.Locale
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import java.util.zip.GZIPInputStream
import javax.net.ssl.SSLException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject
import org.xmlpull.v1.XmlPullParser

/**
 * A null object gives an empty map.
 */
fun JSONObject?.toStringMap(): Map<String, String> =
    this?.let { json -> json.keys()?.asSequence()?.associateWith { json.getString(it) } } ?: emptyMap()

/**
 * Live TV: M3U playlists, Xtream Codes services and Stremio add-ons with TV catalogs,
 * with channel health checks and an XMLTV programme guide.
 */
object LiveTv {

    // ── Sources ──────────────────────────────────────────────────────────────

    enum class Kind(val label: String) {
        M3U("M3U playlist"),
        XTREAM("Xtream Codes"),
        STREMIO("Stremio add-on"),
    }

    data class Source(
        val id: String,
        val kind: Kind,
        val name: String,
        val url: String,
        val epgUrl: String? = null,
        val user: String? = null,
        val pass: String? = null,
        val enabled: Boolean = true,
    )

    /** One playable channel from a source. */
    data class Channel(
        val key: String,
        val source: String,
        val name: String,
        val logo: String?,
        val group: String?,
        val url: String,
        /** HTTP headers the stream host demands (Referer, Origin, User-Agent). */
        val headers: Map<String, String> = emptyMap(),
        /** The channel's identity in the programme guide, when the list names one. */
        val epgId: String? = null,
        /** The channel's country, when the list has one. */
        val country: String? = null,
        /** Its number from the list, or its position in it. */
        val number: Int = 0,
        /** Marked in the list as only playing inside its own country. */
        val regionLocked: Boolean = false,
    ) {
        /** The group field split into its parts, trimmed, without empty ones. */
        val groups: List<String> get() =
            group?.split(';')?.map { it.trim() }?.filter { it.isNotEmpty() }.orEmpty()
        val groupLabel: String? get() = groups.joinToString(" · ").takeIf { it.isNotEmpty() }
    }

    val kidsGroups = Regex("kid|child|cartoon|anim|family|junior|enfant|infantil|niñ|kinder", RegexOption.IGNORE_CASE)
    val adultGroups = Regex("xxx|adult|18\\+|porn|erotic", RegexOption.IGNORE_CASE)

    /** A channel's last check: whether it worked, when, and why not. */
    data class Health(val ok: Boolean, val at: Long, val why: String? = null)

    private fun prefs(): SharedPreferences = App.context.getSharedPreferences("livetv_sources", Context.MODE_PRIVATE)
    private fun mine(): SharedPreferences = App.context.getSharedPreferences(Profiles.file("livetv"), 0)
    private val listeners = CopyOnWriteArrayList<() -> Unit>()
    private val channels = mutableMapOf<String, List<Channel>>()

    fun onChange(listener: () -> Unit): () -> Unit {
        listeners.add(listener)
        return { listeners.remove(listener) }
    }

    internal fun changed() = listeners.forEach { it() }

    /** Our playlists, then Stremio add-ons that serve TV catalogs, shown as if they were playlists. */
    fun sources(): List<Source> =
        saved() + StremioAddons.all()
            .filter { a -> a.manifest.catalogs.any { isTvType(it.type) } }
            .map { a -> Source("stremio:${a.manifest.id}", Kind.STREMIO, a.manifest.name, a.url, enabled = a.enabled) }

    /** Seeds the first-run playlists: the device's country when it has one, then two public lists. */
    private fun seedDefaults() {
        if (prefs().contains("sources")) return
        val iso = Locale.getDefault().country.takeIf { it.length == 2 }?.lowercase()
        val seed = buildList {
            if (iso != null) add(Source(newId(), Kind.M3U,
                Locale("", iso).displayCountry + " (iptv-org)",
                iptvOrgCountryUrl(iso), enabled = true))
            add(Source(newId(), Kind.M3U, "All countries (iptv-org)",
                "https://iptv-org.github.io/iptv/index.m3u", enabled = true))
            add(Source(newId(), Kind.M3U, "Free-TV",
                "https://raw.githubusercontent.com/Free-TV/IPTV/master/playlist.m3u8", enabled = true))
        }
        save(seed)
    }

    private fun newId(): String = UUID.randomUUID().toString().replace("-", "").take(12)

    fun saved(): List<Source> {
        seedDefaults()
        val arr = runCatching { JSONArray(prefs().getString("sources", "[]")) }.getOrDefault(JSONArray())
        return (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }.mapNotNull { o ->
            runCatching {
                Source(o.getString("id"), Kind.valueOf(o.getString("kind")), o.getString("name"),
                    o.getString("url"), o.optString("epg").takeIf { it.isNotBlank() },
                    o.optString("user").takeIf { it.isNotBlank() },
                    o.optString("pass").takeIf { it.isNotBlank() },
                    o.optBoolean("enabled", true))
            }.getOrNull()
        }
    }

    private fun save(list: List<Source>) {
        val arr = JSONArray()
        list.forEach { s ->
            arr.put(JSONObject().put("id", s.id).put("kind", s.kind.name).put("name", s.name)
                .put("url", s.url).put("epg", s.epgUrl ?: "").put("user", s.user ?: "")
                .put("pass", s.pass ?: "").put("enabled", s.enabled))
        }
        prefs().edit().putString("sources", arr.toString()).apply()
        synchronized(channels) { channels.clear() }
        changed()
    }

    /**
     * Add a playlist or a Stremio add-on manifest URL. Returns the source and how many
     * channels it gave us.
     */
    suspend fun add(
        kind: Kind,
        url: String,
        name: String? = null,
        epgUrl: String? = null,
        user: String? = null,
        pass: String? = null,
    ): Pair<Source, Int> {
        if (kind == Kind.STREMIO) {
            val a = StremioAddons.install(url)
            if (a.manifest.catalogs.none { isTvType(it.type) })
                throw IllegalArgumentException(
                    "${a.manifest.name} has no TV channel catalogs (it was added to Extensions → Stremio add-ons)")
            val s = sources().first { it.id == "stremio:${a.manifest.id}" }
            return s to load(s, force = true).size
        }
        // A github.com file page is a web page; its raw address is the file itself.
        val u = rawGithub(url.trim().trimEnd('/'))
        require(u.startsWith("http://") || u.startsWith("https://") || u.startsWith("file:")) {
            "Enter an address starting with http:// or https://"
        }
        // The id comes from the kind, address and user, so adding the same list again replaces it.
        val key = MessageDigest.getInstance("SHA-1").digest("$kind|$u|$user".toByteArray())
        val shortKey = key.take(6).joinToString("") { "%02x".format(it) }
        val source = Source(shortKey, kind,
            name = name?.takeIf { it.isNotBlank() } ?: if (u.startsWith("file:"))
                File(URI(u)).nameWithoutExtension else URI(u).host?.removePrefix("www.") ?: "Playlist",
            url = u, epgUrl = epgUrl?.trim()?.takeIf { it.isNotBlank() }, user = user?.trim(), pass = pass)
        val list = fetch(source)
        if (list.isEmpty()) throw IllegalArgumentException("No channels found at that address")
        save(saved().filterNot { it.id == source.id } + source)
        store(source, list)
        return source to list.size
    }

    /** How an add from Settings went, and the line to show for it. */
    data class AddResult(val ok: Boolean, val message: String)

    private suspend fun added(block: suspend () -> Pair<Source, Int>): AddResult = withContext(Dispatchers.IO) {
        runCatching { block() }.fold(
            { (s, n) -> AddResult(true, "${s.name}: $n channels") },
            { AddResult(false, it.message ?: "Couldn't add that source") },
        )
    }

    suspend fun addM3u(url: String, name: String?, epgUrl: String? = null): AddResult =
        added { add(Kind.M3U, url, name, epgUrl) }

    suspend fun addXtream(url: String, user: String, pass: String, name: String?): AddResult =
        added { add(Kind.XTREAM, url, name, user = user, pass = pass) }

    /** The add-on's name once it is added. */
    suspend fun addStremioAddon(url: String): Result<String> =
        withContext(Dispatchers.IO) { runCatching { add(Kind.STREMIO, url).first.name } }

    /** A playlist file picked on the device, copied into the app's files first. */
    suspend fun addM3uFromFile(context: Context, uri: android.net.Uri, name: String?, epgUrl: String? = null): AddResult =
        added {
            io.github.zenvevio.cloudstream.ui.importLiveTvPlaylist(context, uri,
                androidx.compose.runtime.mutableStateOf(name.orEmpty()),
                androidx.compose.runtime.mutableStateOf(epgUrl.orEmpty())).getOrThrow()
        }

    /** A country's free channels from iptv-org, saved as an ordinary playlist. */
    suspend fun importCountryChannels(code: String): AddResult =
        added { add(Kind.M3U, iptvOrgCountryUrl(code), "${countryName(code)} (iptv-org)") }

    fun remove(id: String) {
        if (id.startsWith("stremio:")) {
            StremioAddons.all().firstOrNull { "stremio:${it.manifest.id}" == id }?.let { StremioAddons.remove(it.url) }
        } else save(saved().filterNot { it.id == id })
        File(cacheDir(), "$id.json").delete()
        changed()
    }

    fun setEnabled(id: String, on: Boolean) {
        if (id.startsWith("stremio:")) {
            StremioAddons.all().firstOrNull { "stremio:${it.manifest.id}" == id }
                ?.let { StremioAddons.setEnabled(it.url, on) }
        } else save(saved().map { if (it.id == id) it.copy(enabled = on) else it })
        changed()
    }

    /** Download a playlist again once its cached copy is over a day old. On by default. */
    var refreshDaily: Boolean
        get() = prefs().getString("refresh_daily", null) != "false"
        set(v) { prefs().edit().putString("refresh_daily", v.toString()).apply() }

    /** For a channel whose address is secure, also try the same address without encryption. Off by default. */
    var retryPlain: Boolean
        get() = prefs().getString("retry_plain", null) == "true"
        set(v) { prefs().edit().putString("retry_plain", v.toString()).apply() }

    /** Accept channels whose security certificate has expired. On by default. */
    var allowExpired: Boolean
        get() = prefs().getString("allow_expired", null) != "false"
        set(v) { prefs().edit().putString("allow_expired", v.toString()).apply() }

    /** Whether to try a playlist channel's secure address again without encryption. */
    fun plainRetry(c: Channel): Boolean =
        retryPlain && c.url.startsWith("https://") &&
            saved().firstOrNull { it.id == c.source }?.kind == Kind.M3U

    /** What a channel's address answers, as a short phrase; null when it looks playable. */
    suspend fun diagnose(url: String, headers: Map<String, String> = emptyMap()): String? =
        withContext(Dispatchers.IO) {
            try {
                probe(app.baseClient, url, headers, 0)
            } catch (e: Exception) {
                reason(e)
            }
        }

    /**
     * Why a stream failed to open, in a sentence somebody will understand: the reason,
     * and what to try when there is one.
     */
    suspend fun failureMessage(name: String, url: String,
                               headers: Map<String, String> = emptyMap(),
                               plainTried: Boolean = false): String {
        val why = diagnose(url, headers) ?: return "$name isn't playing right now. The channel may be off the air, or only available in its own country."
        // Certificate problems may be helped by the plain-address retry setting.
        val tls = why.contains("certificate") || why.contains("secure connection")
        val tail = when {
            tls && plainTried -> " Its unencrypted address didn't work either."
            tls && !retryPlain && url.startsWith("https://") -> " Settings \u2192 Live TV " +
                "\u2192 Retry without encryption may make it play."
            else -> ""
        }
        return "$name can't play: $why.$tail"
    }

    /** Whether kids' profiles may use Live TV at all. Off by default. */
    var allowKids: Boolean
        get() = prefs().getString("allow_kids", null) == "true"
        set(v) { prefs().edit().putString("allow_kids", v.toString()).apply(); changed() }

    /** Whether Live TV should be offered to the current profile. */
    val availableToProfile: Boolean get() = !Profiles.isKids || allowKids

    // ── Country ──────────────────────────────────────────────────────────────
    // Channels marked region-locked only play in their own country; these settings
    // decide which country this device is in.

    /** The country this device is in, as an upper-case two-letter code. */
    var homeCountry: String
        get() = prefs().getString("home_country", null)?.takeIf { it.isNotBlank() } ?: detectedCountry()
        set(v) {
            prefs().edit().putString("home_country", v.uppercase()).apply()
            changed()
        }

    /** From the SIM or the network, else the device's locale. */
    fun detectedCountry(): String {
        val from = runCatching {
            val tm = App.context.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
            listOfNotNull(tm?.simCountryIso, tm?.networkCountryIso).firstOrNull { it.length == 2 }
        }.getOrNull()?.uppercase()
        return from ?: Locale.getDefault().country.uppercase().ifBlank { "US" }
    }

    /** Whether to hide the channels that are locked to another country. */
    var hideRegionLocked: Boolean
        get() = prefs().getString("hide_region_locked", null) != "false"
        set(v) { prefs().edit().putString("hide_region_locked", v.toString()).apply(); changed() }

    /** A region-locked channel whose country is not this one. */
    fun lockedOut(c: Channel): Boolean = c.regionLocked &&
        !c.country.equals(homeCountry, ignoreCase = true)

    /** A two-letter country as somebody would say it. */
    fun countryName(code: String): String =
        Locale("", code.uppercase()).getDisplayCountry(Locale.ENGLISH).ifBlank { code.uppercase() }

    /** The iptv-org playlist for one country. */
    fun iptvOrgCountryUrl(code: String): String =
        (System.getProperty("cs.iptvorg") ?: "https://iptv-org.github.io") + "/iptv/countries/${code.lowercase()}" + ".m3u"

    /** Whether an address is the iptv-org index. */
    fun isIptvOrgIndex(url: String): Boolean =
        Regex("""iptv-org\.github\.io/iptv/index\.m3u""").containsMatchIn(url)

    /** Whether a channel's health is unknown or over a day old. */
    fun stale(c: Channel): Boolean =
        (healthMap()[c.key]?.let { System.currentTimeMillis() - it.at } ?: Long.MAX_VALUE) > 24 * 60 * 60 * 1000L

    /** Check channels' health in the background. On by default. */
    var autoCheck: Boolean
        get() = prefs().getString("auto_check", null) != "false"
        set(v) { prefs().edit().putString("auto_check", v.toString()).apply() }

    var hideNotWorking: Boolean
        get() = prefs().getString("hide_not_working", null) != "false"
        set(v) { prefs().edit().putString("hide_not_working", v.toString()).apply(); changed() }

    /**
     * Probe [list]'s channels whose health is stale, a dozen at a time, recording what
     * each one answers. Returns how many were checked.
     */
    suspend fun check(list: List<Channel>, onProgress: (done: Int, total: Int) -> Unit = { _, _ -> }): Int =
        withContext(Dispatchers.IO) {
            val todo = list.filter { stale(it) }
            var done = 0
            todo.chunked(12).forEach { batch ->
                val results = batch.map { c ->
                    async {
                        val why = try {
                            probe(app.baseClient, c.url, c.headers, 0)
                        } catch (e: Exception) {
                            reason(e)
                        }
                        c.key to Health(why == null, System.currentTimeMillis(), why)
                    }
                }.awaitAll().toMap()
                saveHealth(results)
                done += batch.size
                onProgress(done, todo.size)
            }
            todo.size
        }

    internal fun saveHealth(results: Map<String, Health>) {
        val map = healthMap()
        synchronized(map) {
            map.putAll(results)
            val o = JSONObject()
            map.forEach { (k, h) -> o.put(k, JSONObject().put("ok", h.ok).put("at", h.at).put("why", h.why ?: "")) }
            runCatching { healthFile().writeText(o.toString()) }
        }
        changed()
    }

    /** Records a channel that failed to play. */
    fun markNotWorking(key: String, why: String?) =
        saveHealth(mapOf(key to Health(false, System.currentTimeMillis(), why ?: "didn't play")))

    fun markWorking(key: String) {
        if (healthMap()[key]?.ok == false) saveHealth(mapOf(key to Health(true, System.currentTimeMillis(), null)))
    }

    /**
     * Requests [url] the way a player would and describes what came back; null when it
     * looks like a playable stream. A playlist is followed one level, to its first entry.
     */
    internal fun probe(client: OkHttpClient, url: String, headers: Map<String, String>, depth: Int): String? {
        val req = Request.Builder().url(url).apply {
            header("User-Agent", headers.entries.firstOrNull { it.key.equals("User-Agent", true) }?.value
                ?: "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/149.0.0.0 Safari/537.36")
            headers.forEach { (k, v) -> if (!k.equals("User-Agent", true)) header(k, v) }
        }.build()
        client.newCall(req).execute().use { r ->
            if (!r.isSuccessful) return when (r.code) {
                401, 403 -> "refused (HTTP ${r.code}): blocked here or needs a login"
                410, 404 -> "gone (HTTP ${r.code})"
                else -> "HTTP ${r.code}"
            }
            // Up to 8 KB of the answer; a nested playlist only needs its first 2 KB.
            val buf = ByteArray(8192); var n = 0
            r.body.byteStream().use { input ->
                while (n < buf.size) {
                    val k = input.read(buf, n, buf.size - n)
                    if (k < 0) break
                    n += k
                    if (depth > 0 && n >= 2048) break
                }
            }
            if (n == 0) return "empty answer"
            val s = String(buf, 0, n, Charsets.UTF_8)
            val head = s.trimStart().take(64).lowercase()
            val isM3u = s.take(2048).lowercase().contains("#extm3u")
            if (!isM3u && (head.startsWith("<!doctype html") || head.startsWith("<html"))) return "a web page, not a stream"
            if (!isM3u || depth > 0) return null
            val first = s.lineSequence().map { it.trim() }
                .firstOrNull { it.isNotEmpty() && !it.startsWith("#") } ?: return "an empty list"
            val child = (r.request.url.resolve(first)?.toString() ?: return null).let {
                if (!it.substringBefore('?').endsWith(".m3u8") && !s.lowercase().contains("#ext-x-stream-inf")) return null
                it
            }
            return probe(client, child, headers, depth + 1)
        }
    }

    /** The innermost cause of [e], as a short phrase. */
    internal fun reason(e: Throwable): String {
        val root = generateSequence(e) { it.cause }.last()
        return when {
            root is UnknownHostException -> "its server wasn't found"
            root is SocketTimeoutException || root is InterruptedIOException -> "no answer"
            root is ConnectException -> "its server refused the connection"
            root is SSLException || root is CertificateException -> "security certificate problem"
            else -> root.message?.take(60) ?: root.javaClass.simpleName
        }
    }

    /** The video site a channel's address is a page of, when it is one. */
    fun webPage(c: Channel): String? {
        val h = runCatching { URI(c.url).host?.lowercase() }.getOrNull() ?: return null
        fun on(vararg names: String) = names.any { h == it || h.endsWith(".$it") }
        return when {
            on("youtube.com", "youtu.be") -> "YouTube"
            on("twitch.tv") -> "Twitch"
            on("dailymotion.com", "dai.ly") -> "Dailymotion"
            on("facebook.com", "fb.watch") -> "Facebook"
            on("vimeo.com") -> "Vimeo"
            else -> null
        }
    }

    // ── Watching them ──────────────────────────────────────────────────────
    // Channels whose address is a video site's page are played in that site's
    // embedded player.

    /** What a page's address is showing, when it can be pulled out of it. */
    fun webEmbed(c: Channel): WebEmbed? {
        val service = webPage(c) ?: return null
        val u = runCatching { URI(c.url) }.getOrNull() ?: return null
        val path = u.path.orEmpty().trim('/').split('/').filter { it.isNotEmpty() }
        val q = u.rawQuery.orEmpty().split('&').associate { it.substringBefore('=') to it.substringAfter('=', "") }
        val id = Regex("[A-Za-z0-9_-]{11}")
        return when (service) {
            "YouTube" -> when {
                q["v"]?.matches(id) == true -> WebEmbed(service, "youtube-video", q.getValue("v"))
                u.host.orEmpty().endsWith("youtu.be") && path.firstOrNull()?.matches(id) == true ->
                    WebEmbed(service, "youtube-video", path[0])
                path.size >= 2 && path[0] in listOf("embed", "live", "shorts") && path[1].matches(id) ->
                    WebEmbed(service, "youtube-video", path[1])
                path.size >= 2 && path[0] == "channel" && path[1].startsWith("UC") ->
                    WebEmbed(service, "youtube-channel", path[1])
                else -> WebEmbed(service, "youtube-page", c.url)
            }
            "Twitch" -> path.firstOrNull()?.takeIf { it.matches(Regex("[A-Za-z0-9_]{3,25}")) }
                ?.let { WebEmbed(service, "twitch", it.lowercase()) }
            "Dailymotion" -> (if (u.host.orEmpty().endsWith("dai.ly")) path.firstOrNull()
                else path.getOrNull(path.indexOf("video") + 1).takeIf { "video" in path })
                ?.let { WebEmbed(service, "dailymotion", it.substringBefore('_')) }
            else -> null
        }
    }

    data class WebEmbed(val service: String, val kind: String, val id: String)

    /** The live video, or else the channel, a YouTube page's text points at. */
    fun youtubeLiveVideo(text: String): WebEmbed? {
        Regex("""(?:watch\?v=|/live/|/embed/)([A-Za-z0-9_-]{11})""").find(text)?.let {
            return WebEmbed("YouTube", "youtube-video", it.groupValues[1])
        }
        Regex("""(?:/channel/|"channelId":")(UC[A-Za-z0-9_-]{22})""").find(text)?.let {
            return WebEmbed("YouTube", "youtube-channel", it.groupValues[1])
        }
        return null
    }

    /** A page that plays [e] in the site's embedded player, served as if from [origin]. */
    fun embedHtml(e: WebEmbed, origin: String): String? {
        val host = runCatching { URI(origin) }.getOrNull()?.host ?: return null
        val src = when (e.kind) {
            "youtube-video" -> "https://www.youtube.com/embed/${enc(e.id)}" +
                "?autoplay=1&playsinline=1&rel=0&enablejsapi=1&origin=${enc(origin)}"
            "youtube-channel" -> "https://www.youtube.com/embed/live_stream?channel=${enc(e.id)}" +
                "&autoplay=1&playsinline=1&enablejsapi=1&origin=${enc(origin)}"
            "twitch" -> "https://player.twitch.tv/?channel=${enc(e.id)}&parent=${enc(host)}&autoplay=true&muted=false"
            "dailymotion" -> "https://www.dailymotion.com/embed/video/${enc(e.id)}?autoplay=1"
            else -> return null
        }
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width,initial-scale=1\">\n" +
            "<meta name=\"referrer\" content=\"strict-origin-when-cross-origin\"><title>Stream Goat</title>\n" +
            "<style>html,body{margin:0;height:100%;background:#000;overflow:hidden}iframe{position:fixed;inset:0;width:100%;height:100%;border:0}</style></head>\n" +
            "<body><iframe id=\"p\" src=\"$src\" allow=\"autoplay; encrypted-media; fullscreen; picture-in-picture\" allowfullscreen referrerpolicy=\"strict-origin-when-cross-origin\"></iframe>\n" +
            (if (e.kind.startsWith("youtube")) "<script>function onYouTubeIframeAPIReady(){new YT.Player('p',{events:{onReady:function(ev){ev.target.playVideo()},onError:function(ev){if(window.StreamGoat)StreamGoat.error(String(ev.data))}}})}</script>\n" +
                "<script src=\"https://www.youtube.com/iframe_api\"></script>\n" else "") +
            "</body></html>"
    }

    /** The country a guide id names, read from its shape. */
    internal fun countryOfId(id: String?): String? =
        id?.let { Regex("""\.([a-z]{2})(?:@|$)""", RegexOption.IGNORE_CASE).find(it) }?.groupValues?.get(1)

    /** Guide id suffixes that mark the same feed in another quality. */
    private val qualityFeeds = setOf("sd", "hd", "fhd", "uhd", "4k", "720p", "1080p")

    private fun channelId(epgId: String?): String? {
        var id = epgId?.trim()?.lowercase()?.takeIf { it.isNotBlank() } ?: return null
        val tag = id.substringAfter('@', "")
        if (tag.isEmpty() || tag in qualityFeeds) id = id.substringBefore('@')
        return id
    }

    private val qualityTags = Regex("""\b(sd|hd|fhd|uhd|4k|hevc|720p|1080p|2160p)\b""")

    /** A channel's name with the quality words taken off, to recognize the same channel under two addresses. */
    private fun sameName(n: String): String {
        val lower = n.lowercase()
        val noTags = qualityTags.replace(lower, " ")
        return Regex("[^a-z0-9]+").replace(noTags, "")
    }

    /** Other channels that carry the same broadcast as [c]. */
    fun alternatives(c: Channel, max: Int = 4): List<Channel> = alternativesIn(
        synchronized(channels) { channels.values.flatten() }, c, max)

    internal fun alternativesIn(all: List<Channel>, c: Channel, max: Int = 4): List<Channel> {
        val id = channelId(c.epgId)
        val wanted = sameName(c.name)
        return all.asSequence()
            .filter { it.url != c.url && it.key != c.key }
            .filter {
                val other = channelId(it.epgId)
                // When both have a guide id only the ids decide; otherwise names of three or more characters must match.
                if (id != null && other != null) id == other
                else wanted.length >= 3 && sameName(it.name) == wanted
            }
            .distinctBy { it.url }
            .take(max)
            .toList()
    }

    /** The name of the source with this id. */
    fun sourceName(id: String): String? = sources().firstOrNull { it.id == id }?.name

    // ── Health ──────────────────────────────────────────────────────────────

    private fun healthFile() = File(cacheDir(), "health.json")
    @Volatile private var healthCache: MutableMap<String, Health>? = null
    private fun healthMap(): MutableMap<String, Health> {
        healthCache?.let { return it }
        return synchronized(this) { healthCache ?: runCatching {
            val o = JSONObject(healthFile().readText())
            o.keys().asSequence().associateWith { k ->
                o.getJSONObject(k).let { Health(it.getBoolean("ok"), it.getLong("at"), it.optString("why").takeIf { s -> s.isNotBlank() }) }
            }
        }.getOrDefault(emptyMap()).toMutableMap().let { Collections.synchronizedMap(it) }.also { healthCache = it } }
    }

    /** A channel's health, when it was checked within the last week. */
    fun health(c: Channel): Health? =
        healthMap()[c.key]?.takeIf { System.currentTimeMillis() - it.at < 7 * 24 * 60 * 60 * 1000L }

    /** Favourites and recently watched channels, kept per profile. */
    private fun keys(name: String): List<String> {
        val a = runCatching { JSONArray(mine().getString(name, "[]")) }.getOrDefault(JSONArray())
        return (0 until a.length()).map { a.getString(it) }
    }

    fun favourites(): Set<String> = keys("favourites").toSet()

    fun recent(): List<String> = keys("recent")

    fun toggleFavourite(c: Channel): Boolean {
        val set = favourites().toMutableSet()
        val on = set.add(c.key)
        if (!on) set.remove(c.key)
        mine().edit().putString("favourites", JSONArray(set.toList()).toString()).apply()
        changed()
        return on
    }

    fun watched(c: Channel) {
        val recent = (listOf(c.key) + recent().filter { it != c.key }).take(30)
        mine().edit().putString("recent", JSONArray(recent).toString()).apply()
        changed()
    }

    // ── Providers ────────────────────────────────────────────────────────────

    /** Stremio catalog types that carry TV channels. */
    fun isTvType(type: String) = type == "tv" || type == "channel"

    /** All channels across enabled sources (cached in memory after first load). */
    suspend fun channels(sourceId: String? = null, force: Boolean = false): List<Channel> =
        withContext(Dispatchers.IO) {
            val active = sources().filter { it.enabled && (sourceId == null || it.id == sourceId) }
            active.flatMap { load(it, force) }
        }

    internal suspend fun load(s: Source, force: Boolean): List<Channel> {
        if (!force) synchronized(channels) { channels[s.id] }?.let { return it }
        val cache = File(cacheDir(), "${s.id}.json")
        // A fresh cache is used as it is, without writing it back.
        val cacheOk = cache.isFile &&
            (!refreshDaily || System.currentTimeMillis() - cache.lastModified() < 24 * 60 * 60 * 1000L)
        if (!force && cacheOk) {
            readCache(cache)?.let { cached ->
                synchronized(channels) { channels[s.id] = cached }
                return cached
            }
        }
        // A source that fails to download falls back to its cached list.
        val list = runCatching { fetch(s) }.getOrElse { err ->
            readCache(cache)?.let { cached ->
                Log.w("livetv", "${s.name}: $err (using cached list)")
                synchronized(channels) { channels[s.id] = cached }
                return cached
            } ?: throw err
        }
        store(s, list)
        return list
    }

    private fun store(s: Source, list: List<Channel>) {
        synchronized(channels) { channels[s.id] = list }
        val arr = JSONArray()
        list.forEach { c ->
            arr.put(JSONObject().put("key", c.key).put("source", c.source).put("name", c.name)
                .put("logo", c.logo ?: "").put("group", c.group ?: "").put("url", c.url)
                .put("headers", JSONObject(c.headers)).put("epgId", c.epgId ?: "")
                .put("country", c.country ?: "").put("number", c.number).put("regionLocked", c.regionLocked))
        }
        runCatching { File(cacheDir(), "${s.id}.json").writeText(arr.toString()) }
    }

    internal fun cacheDir(): File = File(App.context.cacheDir, "livetv").apply { mkdirs() }

    private fun readCache(f: File): List<Channel>? = runCatching {
        val a = JSONArray(f.readText())
        (0 until a.length()).map { i ->
            val o = a.getJSONObject(i)
            Channel(o.getString("key"), o.getString("source"), o.getString("name"),
                o.optString("logo").takeIf { it.isNotBlank() }, o.optString("group").takeIf { it.isNotBlank() },
                o.getString("url"), o.optJSONObject("headers").toStringMap(),
                o.optString("epgId").takeIf { it.isNotBlank() }, o.optString("country").takeIf { it.isNotBlank() },
                o.optInt("number"), o.optBoolean("regionLocked"))
        }
    }.getOrNull()

    private suspend fun fetch(s: Source): List<Channel> = when (s.kind) {
        Kind.M3U -> {
            val text = text(s.url)
            // An HTML page is refused, unless it still carries #EXTINF entries.
            val head = text.trimStart().take(200).lowercase()
            val wasHtml = head.startsWith("<!doctype html") || head.startsWith("<html") ||
                (head.startsWith("<") && !text.take(20_000).lowercase().contains("#extinf"))
            require(!wasHtml) {
                "That address is a web page, not a playlist. Use the playlist file's own address " +
                "(it usually ends in .m3u or .m3u8; on GitHub, the \"Raw\" button)."
            }
            parseM3u(s.id, text)
        }
        Kind.XTREAM -> xtream(s)
        Kind.STREMIO -> stremio(s)
    }

    /** Turn a GitHub file page address into the raw file address that can actually be fetched. */
    fun rawGithub(url: String): String {
        val m = Regex("""^https?://github\.com/([^/]+)/([^/]+)/blob/(.+)$""").find(url) ?: return url
        val (user, repo, path) = m.destructured
        return "https://raw.githubusercontent.com/$user/$repo/$path"
    }

    /** Fetch a URL or file as text, decompressing gzip data recognized by its magic number. */
    private fun text(url: String): String {
        if (url.startsWith("file:")) {
            val bytes = File(URI(url)).readBytes()
            val gz = bytes.size > 2 && bytes[0] == 0x1f.toByte() && bytes[1] == 0x8b.toByte()
            return if (gz) GZIPInputStream(bytes.inputStream()).readBytes().decodeToString()
            else bytes.decodeToString()
        }
        val resp = app.baseClient.newCall(
            Request.Builder().url(url).header("User-Agent",
                "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/149.0.0.0 Safari/537.36").build()
        ).execute()
        resp.use { r ->
            if (!r.isSuccessful) throw IOException("HTTP ${r.code}")
            val bytes = r.body.bytes()
            // Gzip magic number.
            val gz = bytes.size > 2 && bytes[0] == 0x1f.toByte() && bytes[1] == 0x8b.toByte()
            return if (gz) GZIPInputStream(bytes.inputStream()).readBytes().decodeToString()
            else bytes.decodeToString()
        }
    }

    /** The name at the end of an #EXTINF line: what follows the first comma after the last quote. */
    internal fun m3uName(inf: String): String {
        val attrEnd = inf.lastIndexOf('"')
        val comma = inf.indexOf(',', if (attrEnd >= 0) attrEnd + 1 else 0)
        val name = if (comma >= 0) inf.substring(comma + 1) else inf.substringAfterLast(",", "")
        return name.trim()
    }

    private val circledLetters = Regex("[\u24b6-\u24e9]")

    /** A Chrome version in a playlist line, used to build a full User-Agent for it. */
    private val brokenChrome = Regex("""like Gecko\) Chrome/(\d+)""")

    fun parseM3u(sourceId: String, text: String): List<Channel> {
        val out = mutableListOf<Channel>()
        var pending: String? = null
        var pendingHeaders = mutableMapOf<String, String>()
        var pendingGroup: String? = null
        for (raw in text.lineSequence()) {
            val line = raw.trim()
            if (line.isEmpty()) continue
            when {
                line.startsWith("#EXTINF", true) -> {
                    pending = line
                    pendingHeaders = mutableMapOf()
                    pendingGroup = null
                }
                line.startsWith("#EXTGRP", true) -> pendingGroup = line.substringAfter(':').trim()
                line.startsWith("#EXTVLCOPT", true) -> {
                    val opt = line.substringAfter(':')
                    when {
                        opt.startsWith("http-referrer=", true) -> pendingHeaders["Referer"] = opt.substringAfter('=')
                        opt.startsWith("http-user-agent=", true) -> pendingHeaders["User-Agent"] = opt.substringAfter('=')
                        opt.startsWith("http-origin=", true) -> pendingHeaders["Origin"] = opt.substringAfter('=')
                    }
                }
                line.startsWith("#") -> Unit
                pending == null -> Unit
                else -> {
                    val attrs = mutableMapOf<String, String>()
                    Regex("""([\w-]+)="([^"]*)"""").findAll(pending).forEach {
                        attrs[it.groupValues[1].lowercase()] = it.groupValues[2]
                    }
                    val rawName = m3uName(pending).ifBlank { attrs["tvg-name"] ?: "Channel ${out.size + 1}" }
                    // Circled-letter marks are taken off the name.
                    val name = rawName.replace(circledLetters, "").replace(Regex("""\s+"""), " ").trim()
                        .ifBlank { rawName }
                    // Ⓖ or "geo-blocked" in the name marks a channel locked to its own country.
                    val regional = rawName.contains('\u24bc') || rawName.contains("geo-blocked", true)
                    val url = line
                    val headers = mutableMapOf<String, String>()
                    headers += pendingHeaders
                    attrs["http-referrer"]?.takeIf { it.isNotBlank() }?.let { headers.putIfAbsent("Referer", it) }
                    attrs["http-user-agent"]?.takeIf { it.isNotBlank() }?.let { headers.putIfAbsent("User-Agent", it) }
                    attrs["http-origin"]?.takeIf { it.isNotBlank() }?.let { headers.putIfAbsent("Origin", it) }
                    // Without a User-Agent of its own, build one from a Chrome version on the line.
                    if ("User-Agent" !in headers) brokenChrome.find(pending)?.let {
                        headers["User-Agent"] = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 " +
                            "(KHTML, like Gecko) Chrome/${it.groupValues[1]}.0.0.0 Safari/537.36"
                    }
                    // Headers may follow the address after a '|'.
                    val url2: String
                    if (url.contains('|')) {
                        val base = url.substringBefore('|')
                        val opts = url.substringAfter('|')
                        opts.split('&').forEach { kv ->
                            val k = kv.substringBefore('=').trim()
                            val v = runCatching { URLDecoder.decode(kv.substringAfter('=', ""), "UTF-8") }.getOrDefault("")
                            if (k.isNotEmpty() && v.isNotEmpty()) {
                                headers[if (k.equals("referrer", true)) "Referer" else k] = v
                            }
                        }
                        url2 = base
                    } else url2 = url
                    if (url2.startsWith("http") || url2.startsWith("rtmp") || url2.startsWith("rtsp") || url2.startsWith("udp")) {
                        val id = "$sourceId:${out.size}:${url2.hashCode()}"
                        out.add(Channel(id, sourceId, name, attrs["tvg-logo"]?.takeIf { it.isNotBlank() },
                            (attrs["group-title"] ?: pendingGroup)?.split(';')?.map { it.trim() }?.filter { it.isNotEmpty() }?.joinToString(";")?.takeIf { it.isNotBlank() },
                            url2, headers, attrs["tvg-id"]?.takeIf { it.isNotBlank() },
                            (attrs["tvg-country"]?.takeIf { it.isNotBlank() }
                                ?: countryOfId(attrs["tvg-id"]))
                                ?.uppercase(),
                            attrs["tvg-chno"]?.toIntOrNull() ?: (out.size + 1), regional))
                    }
                    pending = null
                }
            }
        }
        return out
    }

    /** Programmes by guide channel id, from an XMLTV document (plain or gzip). */
    fun parseXmltv(input: InputStream): Map<String, List<Programme>> {
        // Gzip is recognized by its magic number.
        val stream = BufferedInputStream(input).also { it.mark(2) }
        val magic = stream.read() == 0x1f && stream.read() == 0x8b
        stream.reset()
        val body = if (magic) GZIPInputStream(stream) else stream
        val now = System.currentTimeMillis()
        // Only programmes from three hours ago to two days ahead are kept.
        val from = now - 3 * 3_600_000L
        val until = now + 48 * 3_600_000L
        val out = mutableMapOf<String, MutableList<Programme>>()
        val xpp = Xml.newPullParser().apply {
            setFeature("http://xmlpull.org/v1/doc/features.html#process-namespaces", false)
            setInput(body, null)
        }
        var channel: String? = null
        var start = 0L; var stop = 0L; var title: String? = null; var desc: String? = null
        var inField: String? = null; val text = StringBuilder()
        while (true) {
            when (xpp.next()) {
                XmlPullParser.END_DOCUMENT -> break
                XmlPullParser.START_TAG -> when (xpp.name ?: continue) {
                    "programme" -> {
                        channel = xpp.getAttributeValue(null, "channel")
                        start = xmltvTime(xpp.getAttributeValue(null, "start"))
                        stop = xmltvTime(xpp.getAttributeValue(null, "stop"))
                        title = null; desc = null
                    }
                    "title", "desc" -> { inField = xpp.name; text.clear() }
                }
                XmlPullParser.TEXT -> if (inField != null) text.append(xpp.text)
                XmlPullParser.END_TAG -> when (xpp.name ?: continue) {
                    "title" -> { title = title ?: text.toString().trim(); inField = null }
                    "desc" -> { desc = desc ?: text.toString().trim(); inField = null }
                    "programme" -> {
                        val id = channel
                        val t = title
                        if (id != null && t != null && stop > from && start < until)
                            out.getOrPut(id) { mutableListOf() }.add(Programme(start, stop, t, desc))
                        channel = null
                    }
                }
            }
        }
        return out.mapValues { (_, v) -> v.sortedBy { it.start } }
    }

    /** An XMLTV time: a local timestamp, optionally followed by an offset such as "+0000". */
    fun xmltvTime(s: String?): Long {
        if (s.isNullOrBlank()) return 0L
        val parts = s.trim().split(' ')
        val local = LocalDateTime.parse(parts[0].take(14).padEnd(14, '0'), xmltvFormat)
        val offset = parts.getOrNull(1)?.let { o ->
            runCatching {
                ZoneOffset.of(o.substring(0, 3) + ":" + o.substring(3, 5))
            }.getOrNull()
        } ?: ZoneOffset.UTC
        return local.toInstant(offset).toEpochMilli()
    }

    private val xmltvFormat = DateTimeFormatter.ofPattern("yyyyMMddHHmmss")

    // ── Guide ────────────────────────────────────────────────────────────────

    data class Programme(val start: Long, val stop: Long, val title: String, val description: String?)

    /** Programmes by guide channel id. */
    internal val guide = mutableMapOf<String, List<Programme>>()

    /** Sources whose guide has been loaded. */
    internal var guideLoaded: Set<String> = mutableSetOf()

    /** Download the guide(s) for our sources (once; force to refresh). */
    suspend fun loadGuides(force: Boolean = false) {
        withContext(Dispatchers.IO) {
            val todo = saved().filter { it.enabled && it.epgUrl != null && (force || it.id !in guideLoaded) }
            if (todo.isEmpty()) return@withContext
            val incoming = mutableMapOf<String, MutableList<Programme>>()
            todo.forEach { s ->
                val u = s.epgUrl ?: return@forEach
                runCatching {
                    parseXmltv(text(u).byteInputStream()).forEach { (ch, l) ->
                        incoming.getOrPut(ch) { mutableListOf() }.addAll(l)
                    }
                    guideLoaded = guideLoaded + s.id
                }.onFailure { e -> Log.w("livetv", "epg $u: $e") }
            }
            synchronized(guide) {
                if (force) guide.clear()
                incoming.forEach { (k, v) -> guide[k] = v.sortedBy { it.start } }
            }
            changed()
        }
    }

    /** A channel's programmes overlapping [from]..[to], looked up by guide id, else by name. */
    fun programmes(channel: Channel, from: Long, to: Long): List<Programme> {
        val list = synchronized(guide) { guide[channel.epgId ?: channel.name] ?: guide[channel.name] }
            ?: return emptyList()
        return list.filter { it.stop > from && it.start < to }
    }

    /** Whether any guide is loaded. */
    fun hasGuide(): Boolean = synchronized(guide) { guide.isNotEmpty() }

    /** What this channel is showing and what is next. */
    fun nowNext(channel: Channel, at: Long = System.currentTimeMillis()): Pair<Programme?, Programme?> {
        val list = synchronized(guide) { guide[channel.epgId ?: channel.name] ?: guide[channel.name] }
            ?: return null to null
        val i = list.indexOfFirst { at in it.start until it.stop }
        if (i < 0) return null to list.firstOrNull { it.start > at }
        return list[i] to list.getOrNull(i + 1)
    }

    // ── Xtream Codes ─────────────────────────────────────────────────────────

    private fun xtream(s: Source): List<Channel> {
        val base = s.url
        val auth = "username=${enc(s.user ?: "")}&password=${enc(s.pass ?: "")}"
        val account = JSONObject(text("$base/player_api.php?$auth")).optJSONObject("user_info")
        if (account?.optString("auth") == "0") throw IllegalArgumentException("The provider refused the username or password")
        val catsJson = runCatching { JSONArray(text("$base/player_api.php?$auth&action=get_live_categories")) }.getOrDefault(JSONArray())
        val groups = (0 until catsJson.length()).mapNotNull { catsJson.optJSONObject(it) }.associate {
            it.optString("category_id") to it.optString("category_name")
        }
        val streams = JSONArray(text("$base/player_api.php?$auth&action=get_live_streams"))
        return (0 until streams.length()).mapNotNull { streams.optJSONObject(it) }.map { o ->
            val sid = o.optString("stream_id")
            Channel("${s.id}:$sid", s.id, o.optString("name"), o.optString("stream_icon").takeIf { it.isNotBlank() },
                groups[o.optString("category_id")], "$base/live/${s.user}/${s.pass}/$sid" + ".m3u8",
                epgId = o.optString("epg_channel_id").takeIf { it.isNotBlank() },
                number = o.optInt("num"))
        }
    }

    // ── Stremio add-ons ───────────────────────────────────────────────────────

    private suspend fun stremio(s: Source): List<Channel> {
        val a = StremioAddons.all().firstOrNull { "stremio:${it.manifest.id}" == s.id } ?: return emptyList()
        val out = mutableListOf<Channel>()
        for (cat in a.manifest.catalogs.filter { isTvType(it.type) && !it.needsExtra }) {
            // Catalogs are paged with skip=; a full page means there may be more, up to 20 pages.
            val pageSize = 20
            var skip = 0
            var pages = 0
            while (pages < 20) {
                val path = if (skip > 0) "/skip=$skip" else ""
                val url = "${a.base}/catalog/${cat.type}/${StremioAddons.encode(cat.id)}$path.json"
                val r = StremioAddons.json(url)?.optJSONArray("metas")
                if (r == null || r.length() == 0) break
                for (i in 0 until r.length()) {
                    val m = r.optJSONObject(i) ?: continue
                    val id = m.optString("id"); if (id.isBlank()) continue
                    if (out.any { it.key == "${s.id}:$id" }) continue
                    val genre = m.optJSONArray("genres")?.optString(0)?.takeIf { it.isNotBlank() }
                        ?: m.optJSONArray("genre")?.optString(0)?.takeIf { it.isNotBlank() }
                    out.add(Channel("${s.id}:$id", s.id, m.optString("name", id),
                        m.optString("logo").takeIf { it.isNotBlank() } ?: m.optString("poster").takeIf { it.isNotBlank() },
                        genre ?: cat.name, "${a.base}/meta/${cat.type}/${StremioAddons.encode(id)}",
                        number = out.size + 1))
                }
                skip += r.length()
                if (r.length() < pageSize) break
                pages++
            }
        }
        return out
    }

    internal fun enc(s: String): String = URLEncoder.encode(s, "UTF-8")
}

/*
 * WeTrakr (wetrakr.com) API client: device-code sign-in with the token kept per profile, authed
 * calls, the now-playing session the player reports to, and the sync entry points the settings
 * call. The base URL comes from the setting `cs.wetrakr`.
 */
package io.github.zenvevio.cloudstream

import android.content.Context
import com.elvarex.cloudstream3.LoadResponse
import com.elvarex.cloudstream3.app
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

object WeTrakr {
    private val base get() = System.getProperty("cs.wetrakr") ?: "https://wetrakr.com/api"
    private const val CLIENT_ID = "streamgoat"

    /** WeTrakr is built into this app. */
    val available = true

    private fun prefs() = App.context.getSharedPreferences(Profiles.file("wetrakr"), Context.MODE_PRIVATE)

    /** The current profile holds a sign-in token. */
    val connected: Boolean get() = prefs().getString("token", null) != null

    /** Report what is playing, with its progress, not only finished titles. */
    var shareNowPlaying: Boolean
        get() = prefs().getBoolean("share_now_playing", true)
        set(v) { prefs().edit().putBoolean("share_now_playing", v).apply() }

    /** A pending device-code sign-in: the user enters [userCode] at [url]; times in seconds. */
    class DeviceCode(val deviceCode: String, val userCode: String, val url: String, val expiresIn: Int, val interval: Int)

    suspend fun requestDeviceCode(): DeviceCode = withContext(Dispatchers.IO) {
        val o = call(Request.Builder().url("$base/oauth/device/code").post(json(JSONObject().put("client_id", CLIENT_ID))).build())
        DeviceCode(o.getString("device_code"), o.getString("user_code"), o.optString("verification_url", "https://wetrakr.com/activate"),
            o.optInt("expires_in", 600), o.optInt("interval", 5).coerceAtLeast(1))
    }

    suspend fun start(): DeviceCode = requestDeviceCode()

    /** One check whether [dc] was approved; stores the token when it was. */
    suspend fun poll(dc: DeviceCode): Boolean = withContext(Dispatchers.IO) {
        val body = JSONObject().put("client_id", CLIENT_ID).put("device_code", dc.deviceCode)
        val token = runCatching {
            call(Request.Builder().url("$base/oauth/device/token").post(json(body)).build()).optString("access_token")
        }.getOrNull()
        if (token.isNullOrBlank()) return@withContext false
        prefs().edit().putString("token", token).apply()
        App.scope.launch { runCatching { WeTrakrSync.pull(true, full = true) } }
        true
    }

    /** Polls at the code's interval until it is approved (true) or expires (false). */
    suspend fun awaitApproval(dc: DeviceCode): Boolean {
        val expiresAt = System.currentTimeMillis() + dc.expiresIn * 1000L
        while (System.currentTimeMillis() < expiresAt) {
            delay(dc.interval * 1000L)
            if (poll(dc)) return true
        }
        return false
    }

    suspend fun awaitToken(dc: DeviceCode): Boolean = awaitApproval(dc)

    fun disconnect() {
        prefs().edit().remove("token").apply()
        WeTrakrSync.forget()
    }

    suspend fun postAuthed(path: String, body: JSONObject): JSONObject = withContext(Dispatchers.IO) {
        call(authed(path).post(json(body)).build())
    }

    suspend fun getAuthed(path: String): JSONObject = withContext(Dispatchers.IO) { call(authed(path).build()) }

    /** Sends the local watched marks, then pulls the account's (everything again when [full]). */
    suspend fun sync(full: Boolean = false) {
        runCatching {
            pushAll()
            WeTrakrSync.pull(true, full)
        }.onFailure { App.toast(WeTrakrSync.lastError ?: "Couldn't reach WeTrakr.") }
    }

    suspend fun syncNow() = sync(full = true)

    /** Every mark in the local mirror, so marks made while offline reach the account. */
    private suspend fun pushAll() {
        val movies = WeTrakrSync.movies().toList()
        val episodes = WeTrakrSync.episodes().toList()
        if (movies.isEmpty() && episodes.isEmpty()) return
        fun ids(k: String) = if (k.startsWith("tt")) JSONObject().put("imdb", k) else JSONObject().put("tmdb", k.toInt())
        val shows = org.json.JSONArray()
        for ((k, eps) in episodes.map { it.split(':') }.filter { it.size == 3 }.groupBy { it[0] }) {
            val seasons = org.json.JSONArray()
            for ((s, list) in eps.groupBy { it[1].toInt() }) seasons.put(JSONObject().put("number", s).put("episodes",
                org.json.JSONArray(list.map { JSONObject().put("number", it[2].toInt()).put("status", "watched") })))
            shows.put(JSONObject().put("ids", ids(k)).put("seasons", seasons))
        }
        postAuthed("/sync/tracking", JSONObject().put("allow_rewatch", false)
            .put("movies", org.json.JSONArray(movies.map { JSONObject().put("ids", ids(it)).put("status", "watched") }))
            .put("shows", shows))
    }

    /** One playback of [response]: now-playing reports while [shareNowPlaying], and the watched mark at 80 %. */
    class Session(private val response: LoadResponse, private val season: Int?, private val episode: Int?) {
        private var lastReport = 0L
        private var marked = false

        fun playing(percent: Double) = report("start", percent)
        fun paused(percent: Double) = report("pause", percent)
        /** Progress while playing, at most once a minute. */
        fun tick(percent: Double) { if (System.currentTimeMillis() - lastReport >= 60_000L) report("start", percent) }

        fun stopped(percent: Double) {
            report("stop", percent)
            if (percent >= Library.WATCHED_AT * 100 && !marked && connected) {
                marked = true
                WeTrakrSync.push(response, listOf(Playable("", response.url, season, episode)))
            }
        }

        private fun report(action: String, percent: Double) {
            if (!available || !connected || !shareNowPlaying) return
            lastReport = System.currentTimeMillis()
            App.scope.launch(Dispatchers.IO) {
                runCatching {
                    val (tmdb, imdb) = WeTrakrSync.idsOf(response) ?: return@runCatching
                    val ids = JSONObject().apply { tmdb?.let { put("tmdb", it) }; imdb?.let { put("imdb", it) } }
                    val body = JSONObject().put("ids", ids).put("title", response.name).put("progress", percent)
                    if (episode != null) body.put("season", season ?: 1).put("episode", episode)
                    postAuthed("/scrobble/$action", body)
                }
            }
        }
    }

    private fun authed(path: String) = Request.Builder().url(base + path)
        .header("Authorization", "Bearer ${prefs().getString("token", null) ?: error("not connected")}")

    private fun json(o: JSONObject) = o.toString().toRequestBody("application/json".toMediaType())

    /** Runs a request and returns its JSON body, or throws with the HTTP status. */
    private fun call(req: Request): JSONObject = app.baseClient.newCall(req).execute().use { resp ->
        val text = resp.body.string()
        if (!resp.isSuccessful) error("WeTrakr: HTTP ${resp.code}")
        runCatching { JSONObject(text) }.getOrDefault(JSONObject())
    }
}

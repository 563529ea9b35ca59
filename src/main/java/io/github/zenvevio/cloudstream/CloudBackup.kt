/*
 * Cloud backup through a Google account: device-code sign-in, then one shared backup file in the
 * account's Drive that every signed-in device merges into (BackupMerge) and uploads again. Old
 * per-device backups are listed too and can be restored or deleted. The addresses come from the
 * setting `cs.cloud` (sign-in under /oauth2, storage under /drive and /upload), the OAuth client
 * from `cs.cloud.client`; without a client the section says sign-in isn't set up.
 */
package io.github.zenvevio.cloudstream

import android.content.Context
import android.os.Build
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.Dispatchers
import okhttp3.FormBody
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import java.net.URLEncoder
import java.time.Instant
import java.util.UUID
import java.util.concurrent.TimeUnit

object CloudBackup {
    data class State(
        val signedIn: Boolean = false,
        val email: String? = null,
        val lastBackup: Long = 0L,
        val busy: String? = null,
        val error: String? = null,
    )

    /** A device-code sign-in in progress: the user enters [userCode] at [url]. */
    data class SignIn(val userCode: String, val url: String, val deviceCode: String, val interval: Long, val expires: Long)

    /** One backup file in the account: [shared] is the one all devices sync, others are old per-device ones. */
    data class Remote(
        val id: String,
        val shared: Boolean,
        val time: Long,
        val device: String?,
        val mine: Boolean,
        val modified: String,
        val app: String?,
    )

    class CloudException(message: String) : Exception(message)

    private const val KIND = "streamgoat-backup"
    private const val SCOPE = "https://www.googleapis.com/auth/drive.file"

    private val prefs get() = App.context.getSharedPreferences("cloud_backup", Context.MODE_PRIVATE)
    private val base get() = System.getProperty("cs.cloud")
    private val authBase get() = base?.let { "$it/oauth2" } ?: "https://oauth2.googleapis.com"
    private val apiBase get() = base ?: "https://www.googleapis.com"
    private val clientId get() = System.getProperty("cs.cloud.client").orEmpty()

    /** Each address and the one to retry on when its host name can't be resolved. */
    val endpoints: Map<String, String> get() = mapOf(authBase to "$apiBase/oauth2")

    /** [url] moved onto the fallback of the endpoint it starts with; null when there is none. */
    fun fallbackUrl(url: String, endpoints: Map<String, String>): String? =
        endpoints.entries.firstOrNull { url.startsWith(it.key) && it.key != it.value }
            ?.let { it.value + url.removePrefix(it.key) }

    val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .build()

    val configured: Boolean get() = clientId.isNotBlank()

    private val _state = MutableStateFlow(State())
    val state: StateFlow<State> get() = _state.also { if (!loaded) load() }
    private var loaded = false

    private fun load() {
        loaded = true
        val p = prefs
        _state.value = State(
            signedIn = p.getString("refresh", null) != null,
            email = p.getString("email", null),
            lastBackup = p.getLong("last_backup", 0L),
        )
    }

    /** Sync on start, resume, stop and every five minutes. */
    var auto: Boolean
        get() = prefs.getBoolean("auto", true)
        set(value) { prefs.edit().putBoolean("auto", value).apply() }

    /** This install's id, to tell its own old backups apart. */
    private val device: String
        get() = prefs.getString("device", null) ?: UUID.randomUUID().toString().also { prefs.edit().putString("device", it).apply() }

    private val version: String
        get() = runCatching { App.context.packageManager.getPackageInfo(App.context.packageName, 0).versionName }.getOrNull() ?: "?"

    private val lock = Mutex()

    // ---- sign-in ----

    /** Step 1: asks for a code for the user to enter. */
    suspend fun startSignIn(): SignIn = withContext(Dispatchers.IO) {
        val json = ok(post("$authBase/device/code", "client_id" to clientId, "scope" to SCOPE))
        SignIn(
            userCode = json.getString("user_code"),
            url = json.optString("verification_url", json.optString("verification_uri")),
            deviceCode = json.getString("device_code"),
            interval = json.optLong("interval", 5L),
            expires = System.currentTimeMillis() + json.optLong("expires_in", 1800L) * 1000L,
        )
    }

    /** Step 2: waits until the code has been entered, then keeps the tokens and the account. */
    suspend fun finishSignIn(signIn: SignIn) = withContext(Dispatchers.IO) {
        var wait = signIn.interval
        while (true) {
            if (System.currentTimeMillis() > signIn.expires) throw CloudException("The code has expired")
            delay(wait * 1000L)
            val (code, body) = cloudCall(form(
                "$authBase/token", "client_id" to clientId, "device_code" to signIn.deviceCode,
                "grant_type" to "urn:ietf:params:oauth:grant-type:device_code",
            ))
            val json = runCatching { JSONObject(body) }.getOrElse { JSONObject() }
            when (json.optString("error")) {
                "authorization_pending" -> continue
                "slow_down" -> { wait += 5; continue }
                "" -> if (code in 200..299) {
                    tokens(json)
                    val email = runCatching {
                        ok(cloudCall(authed(Request.Builder().url("$apiBase/drive/v3/about?fields=user"))))
                            .getJSONObject("user").optString("emailAddress").ifBlank { null }
                    }.getOrNull()
                    prefs.edit().putString("email", email).apply()
                    _state.value = _state.value.copy(signedIn = true, email = email, error = null)
                    return@withContext
                }
            }
            throw CloudException(json.optString("error_description").ifBlank { json.optString("error").ifBlank { "HTTP $code" } })
        }
    }

    suspend fun signOut() {
        lock.withLock {
            prefs.edit().remove("refresh").remove("access").remove("expires").remove("email").remove("merged").apply()
            _state.value = State()
        }
    }

    private fun tokens(json: JSONObject) {
        prefs.edit().apply {
            putString("access", json.getString("access_token"))
            putLong("expires", System.currentTimeMillis() + json.optLong("expires_in", 3600L) * 1000L - 60_000L)
            json.optString("refresh_token").takeIf { it.isNotBlank() }?.let { putString("refresh", it) }
        }.commit()
    }

    /** A valid access token, refreshed when it has run out. */
    private suspend fun token(): String {
        val p = prefs
        val refresh = p.getString("refresh", null) ?: throw CloudException("Not signed in")
        p.getString("access", null)?.takeIf { p.getLong("expires", 0L) > System.currentTimeMillis() }?.let { return it }
        tokens(ok(cloudCall(form("$authBase/token", "client_id" to clientId, "refresh_token" to refresh, "grant_type" to "refresh_token"))))
        return prefs.getString("access", null)!!
    }

    // ---- storage ----

    /** The backups in this account: the shared one first, then the newest. */
    suspend fun backups(): List<Remote> = withContext(Dispatchers.IO) { list() }

    private suspend fun list(): List<Remote> {
        val q = URLEncoder.encode("appProperties has { key='kind' and value='$KIND' } and trashed=false", "UTF-8")
        val files = ok(cloudCall(authed(Request.Builder().url(
            "$apiBase/drive/v3/files?q=$q&fields=files(id,modifiedTime,appProperties)",
        )))).optJSONArray("files")
        return (0 until (files?.length() ?: 0)).map { i ->
            val f = files!!.getJSONObject(i)
            val props = f.optJSONObject("appProperties") ?: JSONObject()
            val modified = f.optString("modifiedTime")
            Remote(
                id = f.getString("id"),
                shared = props.optString("shared") == "true",
                time = props.optString("time").toLongOrNull() ?: runCatching { Instant.parse(modified).toEpochMilli() }.getOrDefault(0L),
                device = props.optString("device").ifBlank { null },
                mine = props.optString("deviceId") == device,
                modified = modified,
                app = props.optString("app").ifBlank { null },
            )
        }.sortedWith(ThenByTimeDescendingComparator(SharedDescendingComparator()))
    }

    private suspend fun download(remote: Remote): String =
        cloudCall(authed(Request.Builder().url("$apiBase/drive/v3/files/${remote.id}?alt=media"))).let { (code, body) ->
            if (code !in 200..299) throw CloudException(error(code, body)) else body
        }

    private suspend fun upload(existing: Remote?, content: String) {
        val now = System.currentTimeMillis()
        val meta = JSONObject()
            .put("appProperties", JSONObject().put("kind", KIND).put("shared", "true").put("time", now.toString())
                .put("device", Build.MODEL).put("deviceId", device).put("app", version))
        if (existing == null) meta.put("name", "Stream Goat backup.json")
        val body = MultipartBody.Builder().setType("multipart/related".toMediaType())
            .addPart(meta.toString().toRequestBody("application/json; charset=UTF-8".toMediaType()))
            .addPart(content.toRequestBody("application/json".toMediaType()))
            .build()
        val request = if (existing == null) {
            Request.Builder().url("$apiBase/upload/drive/v3/files?uploadType=multipart").post(body)
        } else {
            Request.Builder().url("$apiBase/upload/drive/v3/files/${existing.id}?uploadType=multipart").patch(body)
        }
        ok(cloudCall(authed(request)))
    }

    suspend fun delete(remote: Remote) = withContext(Dispatchers.IO) {
        val (code, body) = cloudCall(authed(Request.Builder().url("$apiBase/drive/v3/files/${remote.id}").delete()))
        if (code !in 200..299) throw CloudException(error(code, body))
    }

    // ---- sync ----

    /**
     * Merges this device's data with the shared backup (three ways, against what was last
     * synced), writes the result here and uploads it when it differs.
     */
    suspend fun backupNow() = withContext(Dispatchers.IO) {
        lock.withLock {
            _state.value = _state.value.copy(busy = "Syncing…", error = null)
            try {
                val shared = list().firstOrNull { it.shared }
                val local = backupNowLocal()
                val remote = shared?.let { BackupMerge.content(Backup.stores(download(it))) }
                val merged = BackupMerge.merge(prefs.getString("merged", null)?.let(::JSONObject), local, remote)
                val changed = backupNowChangedHere(merged, local)
                if (remote == null || BackupMerge.canon(remote) != BackupMerge.canon(merged)) upload(shared, Backup.document(merged))
                val now = System.currentTimeMillis()
                prefs.edit().putString("merged", merged.toString()).putLong("last_backup", now).apply()
                _state.value = _state.value.copy(lastBackup = now, busy = null)
                if (changed.any { it.startsWith("profile") }) reloadTheme()
            } catch (e: Throwable) {
                _state.value = _state.value.copy(busy = null, error = e.message)
                throw e
            }
        }
    }

    /**
     * Brings [remote] onto this device. The shared backup replaces the synced data and keeps this
     * device's settings; an old per-device backup replaces everything, settings included.
     */
    suspend fun restore(remote: Remote) = withContext(Dispatchers.IO) {
        lock.withLock {
            val content = download(remote)
            if (remote.shared) {
                val stores = BackupMerge.content(Backup.stores(content))
                Backup.applyContent(stores, backupNowLocal())
                prefs.edit().putString("merged", stores.toString()).apply()
            } else {
                restoreImport(content)
                prefs.edit().remove("merged").apply()
            }
        }
    }

    /** A sync when the app comes back ([force]: when it leaves), at most once a minute otherwise. */
    fun soon(force: Boolean = false) {
        if (!configured || !auto || !state.value.signedIn) return
        if (!force && System.currentTimeMillis() - state.value.lastBackup < 60_000L) return
        App.scope.launch { soonBackup() }
    }

    /** One automatic pass; failures only show in the state. */
    suspend fun soonNow() {
        if (!configured || !auto || !state.value.signedIn || lock.isLocked) return
        runCatching { backupNow() }
    }

    /** The automatic loop, started once the app has loaded. */
    fun startAuto() {
        if (configured) App.scope.startAuto(15_000L)
    }

    // ---- HTTP ----

    private fun form(url: String, vararg fields: Pair<String, String>): Request =
        Request.Builder().url(url).post(FormBody.Builder().apply { fields.forEach { add(it.first, it.second) } }.build()).build()

    private suspend fun post(url: String, vararg fields: Pair<String, String>) = cloudCall(form(url, *fields))

    private suspend fun authed(builder: Request.Builder): Request =
        builder.header("Authorization", "Bearer ${token()}").build()

    private fun error(code: Int, body: String): String =
        runCatching { JSONObject(body).let { it.optJSONObject("error")?.optString("message") ?: it.optString("error") } }
            .getOrNull()?.ifBlank { null } ?: "HTTP $code"

    private fun ok(result: Pair<Int, String>): JSONObject {
        val (code, body) = result
        if (code !in 200..299) throw CloudException(error(code, body))
        return if (body.isBlank()) JSONObject() else JSONObject(body)
    }
}

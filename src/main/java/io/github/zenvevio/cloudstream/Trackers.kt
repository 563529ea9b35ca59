/*
 * Mirrors watch progress to AniList, MyAnimeList and Simkl, keeping each service's client ID,
 * token and display name in a per-profile preferences file. AniList and MyAnimeList sign in
 * through signInUrl followed by handleRedirect, and Simkl through simklPin followed by simklWait.
 * Every successful path ends in save, which notifies the change listeners. watched launches one
 * background coroutine that resolves ids for each service and posts progress through the shared
 * blocking call helper. Each service's failure is caught and logged separately, so one failing
 * service never stops the others.
 */
package io.github.zenvevio.cloudstream

import android.content.Context
import android.util.Log
import com.elvarex.cloudstream3.LoadResponse
import com.elvarex.cloudstream3.LoadResponse.Companion.getAniListId
import com.elvarex.cloudstream3.LoadResponse.Companion.getImdbId
import com.elvarex.cloudstream3.LoadResponse.Companion.getMalId
import com.elvarex.cloudstream3.LoadResponse.Companion.getTMDbId
import com.elvarex.cloudstream3.MovieLoadResponse
import com.elvarex.cloudstream3.TvType
import com.elvarex.cloudstream3.app
import java.net.URLEncoder
import java.security.SecureRandom
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.random.asKotlinRandom
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.FormBody
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/** Watch-progress tracking. Mirrors playback progress to whichever services the
 *  user has signed into — AniList, MyAnimeList and Simkl. Each service is
 *  independent; sign in to one, all, or none.
 *
 *  Auth per service:
 *   - AniList: implicit grant (no secret; token appears in the redirect).
 *   - MyAnimeList: OAuth2 PKCE with a plain challenge — the authorization code
 *     comes back as a `code` query param.
 *   - Simkl: device PIN — the user enters a code on Simkl's site while the app
 *     polls for the token.
 *
 *  Client IDs are stored per service. Simkl additionally needs a `simkl-api-key`
 *  header alongside the access token; tokens are stored per profile. */
object Trackers {

    /** Which service a credential or action applies to. */
    enum class Service(val label: String, val site: String) {
        ANILIST("AniList", "anilist.co"),
        MAL("MyAnimeList", "myanimelist.net"),
        SIMKL("Simkl", "simkl.com"),
    }

    /** Deep-link URIs OAuth returns to: AniList's implicit grant and MAL's PKCE code. */
    const val ANILIST_REDIRECT = "streamgoat://anilist"
    const val MAL_REDIRECT = "streamgoat://mal"

    private val malAuth get() = System.getProperty("cs.mal.oauth") ?: "https://myanimelist.net"
    private val malApi get() = System.getProperty("cs.mal.api") ?: "https://api.myanimelist.net"
    private val simklApi get() = System.getProperty("cs.simkl") ?: "https://api.simkl.com"

    /**
     * The file name comes from Profiles.file, so client IDs and tokens are kept apart per profile.
     * The preferences are fetched on every call rather than cached, so a profile switch applies to
     * the next read.
     */
    private fun prefs() = App.context.getSharedPreferences(Profiles.file("trackers"), Context.MODE_PRIVATE)

    /** Notifies listeners when any service's sign-in state changes. The returned
     *  function removes the listener again. */
    private val listeners = CopyOnWriteArrayList<() -> Unit>()
    /**
     * The copy-on-write list lets changed iterate while a listener removes itself. The returned
     * lambda removes one matching entry, so registering the same lambda twice needs two removals.
     */
    fun onChange(l: () -> Unit): () -> Unit {
        listeners += l
        return { listeners -= l }
    }

    /**
     * Each listener runs inside runCatching, so one that throws does not stop the rest. Listeners
     * run on whichever thread made the change, including IO threads from the sign-in coroutines.
     */
    private fun changed() = listeners.forEach { runCatching(it) }

    /** The client ID stored for a service; empty when none is set. */
    fun clientId(s: Service): String = prefs().getString("id_${s.name}", null)?.trim().orEmpty().ifBlank {
        when (s) {
            Service.ANILIST, Service.MAL -> ""
            Service.SIMKL -> ""
        }
    }
    /**
     * The ID is trimmed before storing, and listeners fire so that anything showing sign-in
     * readiness refreshes.
     */
    fun setClientId(s: Service, id: String) {
        prefs().edit().putString("id_${s.name}", id.trim()).apply(); changed()
    }

    fun token(s: Service): String? = prefs().getString("token_${s.name}", null)
    fun user(s: Service): String? = prefs().getString("user_${s.name}", null)
    /**
     * Signed-in means only that a token is stored; its validity is first tested when a request
     * comes back 401.
     */
    fun signedIn(s: Service): Boolean = token(s) != null

    private fun save(s: Service, token: String, user: String?) {
        // A missing display name is stored as an empty string, so user returns "" rather than null
        // after a sign-in whose name lookup failed. signOut removes both keys, which makes user
        // null again.
        prefs().edit().putString("token_${s.name}", token).putString("user_${s.name}", user ?: "").apply()
        changed()
    }
    fun signOut(s: Service) {
        prefs().edit().remove("token_${s.name}").remove("user_${s.name}").apply()
        changed()
    }

    /** The browser URL for OAuth services (AniList implicit / MAL PKCE). Null when
     *  no client ID is set, or for Simkl, which signs in via [simklPin].
     *  - AniList: **implicit** grant (`response_type=token`) — the access token is
     *    appended as `access_token=…` on the redirect URI.
     *  - MAL: **PKCE** with a plain challenge. The authorization `code` comes back
     *    as a query param; the matching verifier is kept so [handleRedirect] can
     *    exchange it. */
    fun signInUrl(s: Service): String? {
        // The ifBlank branch returns from signInUrl itself, so any service without a stored client
        // ID gets null.
        val id = clientId(s).ifBlank { return null }
        return when (s) {
            Service.ANILIST ->
                "https://anilist.co/api/v2/oauth/authorize?client_id=$id&response_type=token"
            Service.MAL -> {
                // A high-entropy verifier, sent as-is with the `plain` challenge method.
                val rng = SecureRandom().asKotlinRandom()
                // Draws 96 characters from the unreserved set using a cryptographic source, a
                // length inside PKCE's allowed 43 to 128. With the plain method the challenge sent
                // in the URL is the verifier itself.
                val verifier = (1..96).map { "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-._~".random(rng) }
                    .joinToString("")
                // The verifier is persisted because the code exchange happens later in
                // handleRedirect, after the browser returns. Each new URL overwrites it, so only a
                // code from the most recent URL can be exchanged.
                prefs().edit().putString("mal_verifier", verifier).apply()
                "https://myanimelist.net/v1/oauth2/authorize?response_type=code&client_id=$id" +
                    "&code_challenge=$verifier&code_challenge_method=plain&redirect_uri=" +
                    URLEncoder.encode(MAL_REDIRECT, "UTF-8")
            }
            Service.SIMKL -> null // device PIN, no redirect URL
        }
    }

    /** Capture a sign-in value that arrived as a `streamgoat://` deep link from
     *  OAuth. AniList's implicit grant returns the token; MAL's PKCE returns an
     *  authorization `code` that we exchange for a token.
     *  Returns true if the URI was one of ours (so the caller consumes it). */
    fun handleRedirect(uri: String): Boolean {
        // Matching is by prefix, so any path, query or fragment may follow. The token is taken
        // from wherever access_token= appears, which covers a fragment. The method returns true
        // even when no token is found, so the caller still consumes the link.
        if (uri.startsWith(ANILIST_REDIRECT)) {
            Regex("access_token=([^&]+)").find(uri)?.groupValues?.get(1)?.let { t ->
                App.scope.launch {
                    val name = runCatching {
                        // The Viewer lookup is best-effort: if it fails, the name is null and the
                        // token is still saved.
                        aniList("query{Viewer{name}}", JSONObject(), token = t).optJSONObject("Viewer")?.optString("name")
                    }.getOrNull()
                    save(Service.ANILIST, t, name)
                    App.toast("AniList: signed in" + (name?.let { " as $it" } ?: ""))
                }
            }
            return true
        }
        if (uri.startsWith(MAL_REDIRECT)) {
            // Requiring ? or & before "code=" stops a parameter whose name merely ends in "code"
            // from matching.
            Regex("[?&]code=([^&]+)").find(uri)?.groupValues?.get(1)?.let { code ->
                App.scope.launch {
                    runCatching {
                        val body = FormBody.Builder()
                            .add("client_id", clientId(Service.MAL))
                            .add("grant_type", "authorization_code")
                            .add("code", code)
                            .add("redirect_uri", MAL_REDIRECT)
                            .add("code_verifier", prefs().getString("mal_verifier", "") ?: "")
                            .build()
                        val tok = call(Request.Builder().url("$malAuth/v1/oauth2/token").post(body).build())
                        val t = tok.getString("access_token")
                        // The refresh token is stored, but nothing in this object reads it back.
                        prefs().edit().putString("mal_refresh", tok.optString("refresh_token")).apply()
                        // As with AniList, a failed profile lookup only drops the name. A failed
                        // token exchange instead skips save and shows the failure toast.
                        val name = runCatching {
                            call(Request.Builder().url("$malApi/v2/users/@me")
                                .header("Authorization", "Bearer $t").build()).optString("name")
                        }.getOrNull()
                        save(Service.MAL, t, name)
                        App.toast("MyAnimeList: signed in" + (name?.let { " as $it" } ?: ""))
                    }.onFailure { App.toast("MyAnimeList sign-in failed: ${it.message}") }
                }
            }
            return true
        }
        return false
    }

    /** One pending Simkl device-PIN sign-in. */
    class Pin(val code: String, val url: String, val expiresAt: Long, val interval: Long)

    /** Step 1 of Simkl sign-in: ask for a device PIN. The caller shows [url] +
     *  [Pin.code], then calls [simklWait] to auto-poll until the user approves. */
    suspend fun simklPin(): Pin = withContext(Dispatchers.IO) {
        /**
         * error throws IllegalStateException with this message, which reaches whoever called
         * simklPin.
         */
        val cid = clientId(Service.SIMKL).ifBlank {
            error("Add Simkl's app ID first")
        }
        val res = call(Request.Builder()
            .url("$simklApi/oauth/pin?client_id=$cid&redirect=").build())
        Pin(
            code = res.getString("user_code"),
            url = res.optString("verification_url", "https://simkl.com/pin"),
            expiresAt = System.currentTimeMillis() + res.optLong("expires_in", 900) * 1000,
            interval = (res.optLong("interval", 5).coerceAtLeast(3)) * 1000,
        )
    }

    /** Step 2: poll Simkl with the PIN until the user approves it (or it expires),
     *  then store the token. Returns true on success. Cancellable. */
    suspend fun simklWait(pin: Pin): Boolean = withContext(Dispatchers.IO) {
        val cid = clientId(Service.SIMKL)
        // The expiry is checked before each wait, so one last poll can still run just after the
        // PIN expires. delay is where cancellation takes effect.
        while (System.currentTimeMillis() < pin.expiresAt) {
            delay(pin.interval)
            // A failed or token-less poll just means "not yet"; retry.
            val res = runCatching {
                call(Request.Builder()
                    .url("$simklApi/oauth/pin/${pin.code}?client_id=$cid").build())
            }.getOrNull() ?: continue
            val tok = res.optString("access_token")
            if (tok.isNotBlank()) {
                val name = runCatching {
                    // The settings endpoint is posted an empty body with both Simkl headers. Only
                    // the display name is taken from it, and it may be null.
                    call(simkl("$simklApi/users/settings", tok)
                        .post("".toRequestBody()).build()).optJSONObject("user")?.optString("name")
                }.getOrNull()
                save(Service.SIMKL, tok, name)
                return@withContext true
            }
        }
        // Reached only when the PIN expires without an access token appearing.
        false
    }

    /** Marks watched on every signed-in service. No-op when none is signed in.
     *  AniList and MAL are only updated when [SkipTimes.applies] to the title. */
    fun watched(r: LoadResponse, season: Int?, episode: Int?) {
        // Returns before launching anything when no service holds a token.
        if (Service.entries.none { signedIn(it) }) return
        App.scope.launch(Dispatchers.IO) {
            // The same flag gates AniList and MyAnimeList and is passed to Simkl as anime, where
            // it picks the list key and whether a MAL id is added.
            val official = SkipTimes.applies(r)
            if (official && signedIn(Service.ANILIST)) runCatching { markAniList(r, episode) }
                .onFailure { Log.w("trackers", "AniList: $it") }
            if (official && signedIn(Service.MAL)) runCatching { markMal(r, episode) }
                .onFailure { Log.w("trackers", "MyAnimeList: $it") }
            if (signedIn(Service.SIMKL)) runCatching { markSimkl(r, season, episode, official) }
                .onFailure { Log.w("trackers", "Simkl: $it") }
        }
    }

    // ----- AniList ---------------------------------------------------------

    /** AniList media id: prefer the one already on the response; else search. */
    private suspend fun aniListId(r: LoadResponse): Int? {
        // An AniList id already on the response is used as is; a non-numeric value falls through
        // to the title search.
        r.getAniListId()?.toIntOrNull()?.let { return it }
        return runCatching {
            // The search takes the first value from Metadata.cleanTitle and uses AniList's single
            // best match. A missing or zero id counts as not found, and so does any exception.
            val vars = JSONObject().put("s", Metadata.cleanTitle(r.name).first)
            val q = "query(\$s:String){Media(search:\$s,type:ANIME){id}}"
            aniList(q, vars, token = null).optJSONObject("Media")?.optInt("id")?.takeIf { it > 0 }
        }.getOrNull()
    }

    private suspend fun markAniList(r: LoadResponse, episode: Int?) {
        val token = token(Service.ANILIST) ?: return
        val mediaId = aniListId(r) ?: return
        // A missing Media object or episodes field yields 0, which the status logic treats as an
        // unknown total.
        val total = aniList(
            "query(\$i:Int){Media(id:\$i){episodes}}", JSONObject().put("i", mediaId), token,
        ).optJSONObject("Media")?.optInt("episodes") ?: 0
        val progress = episode ?: 1
        val isMovie = r is MovieLoadResponse
        // Movies are always COMPLETED with progress 1. For a series with 12 episodes, episode 5
        // gives CURRENT and episode 12 gives COMPLETED; with an unknown total, every episode gives
        // CURRENT.
        val status = if (!isMovie && (total <= 0 || progress < total)) "CURRENT" else "COMPLETED"
        aniList(
            "mutation(\$m:Int,\$p:Int,\$s:MediaListStatus){SaveMediaListEntry(mediaId:\$m,progress:\$p,status:\$s){id}}",
            JSONObject().put("m", mediaId).put("p", if (isMovie) 1 else progress).put("s", status),
            token,
        )
        Log.i("trackers", "AniList: ${r.name} episode $progress ($status)")
    }

    /** AniList GraphQL. The `Viewer` query (used at sign-in) is token-scoped;
     *  media lookups are public (pass no token). Throws on a GraphQL `errors`
     *  entry; returns the `data` object. Runs on IO — safe from any caller. */
    private suspend fun aniList(
        query: String, variables: JSONObject, token: String?,
    ): JSONObject = withContext(Dispatchers.IO) {
        val body = JSONObject().put("query", query).put("variables", variables).toString()
            .toRequestBody("application/json".toMediaType())
        val req = Request.Builder().url(System.getProperty("cs.anilist") ?: "https://graphql.anilist.co").post(body)
            .header("Accept", "application/json").apply {
                if (token != null) header("Authorization", "Bearer $token")
            }.build()
        val res = call(req)
        // Only the first GraphQL error's message is thrown. HTTP-level failures have already been
        // thrown inside call.
        res.optJSONArray("errors")?.optJSONObject(0)?.optString("message")?.let {
            error(it)
        }
        // A missing data object becomes an empty one, so callers' optJSONObject lookups yield null
        // rather than throwing.
        res.optJSONObject("data") ?: JSONObject()
    }

    // ----- MyAnimeList -----------------------------------------------------

    /** MAL anime id: prefer the one on the response; else ask AniList for it. */
    private suspend fun malId(r: LoadResponse): Int? {
        // The lookup tries, in order, the MAL id on the response, then MAL via the response's
        // AniList id, then an AniList title search. Each failing step moves on to the next.
        r.getMalId()?.toIntOrNull()?.let { return it }
        r.getAniListId()?.toIntOrNull()?.let { anilistId ->
            runCatching { Metadata.anilistMalId(anilistId) }.getOrNull()?.let { return it }
        }
        return runCatching {
            val media = Metadata.anilistMedia(Metadata.cleanTitle(r.name).first)
            media?.optInt("idMal")?.takeIf { it > 0 }
        }.getOrNull()
    }

    private suspend fun markMal(r: LoadResponse, episode: Int?) {
        val token = token(Service.MAL) ?: return
        val id = malId(r) ?: return
        // Total episodes, for the Completed decision.
        val total = call(Request.Builder()
            .url("$malApi/v2/anime/$id?fields=num_episodes")
            .header("Authorization", "Bearer $token").build()).optInt("num_episodes")
        // Movies and calls without an episode both count as one watched episode.
        val progress = if (r is MovieLoadResponse || episode == null) 1 else episode
        // For example, 24 total episodes gives watching at episode 10 and completed at 24. A total
        // of 0 or missing always stays watching.
        val status = if (total > 0 && progress >= total) "completed" else "watching"
        call(Request.Builder()
            .url("$malApi/v2/anime/$id/my_list_status")
            .header("Authorization", "Bearer $token")
            .put(FormBody.Builder()
                .add("status", status).add("num_watched_episodes", progress.toString())
                .build())
            .build())
        Log.i("trackers", "MyAnimeList: ${r.name} episode $progress ($status)")
    }

    // ----- Simkl -----------------------------------------------------------

    private suspend fun markSimkl(r: LoadResponse, season: Int?, episode: Int?, anime: Boolean) {
        val token = token(Service.SIMKL) ?: return
        val ids = JSONObject()
        // An IMDb id is included only when it has the "tt" prefix.
        r.getImdbId()?.takeIf { it.startsWith("tt") }?.let { ids.put("imdb", it) }
        r.getTMDbId()?.toIntOrNull()?.let { ids.put("tmdb", it) }
        // Resolving the MAL id can cost network calls, so it happens only for titles flagged as
        // anime.
        if (anime) malId(r)?.let { ids.put("mal", it) }
        // Metadata is consulted only when the response itself gave no usable id, and a lookup
        // failure leaves ids empty.
        if (ids.length() == 0) {
            // No ids on the response; look them up from metadata instead.
            runCatching { Metadata.details(r) }.getOrNull()?.let { m ->
                m.imdbId?.let { ids.put("imdb", it) }
                m.tmdbId?.let { ids.put("tmdb", it) }
            }
        }
        // Without any id the item cannot be matched, so no request is sent.
        if (ids.length() == 0) return
        // Checks the response class as well as its type, so either signal marks a movie.
        val isMovie = r is MovieLoadResponse || r.type == TvType.Movie || r.type == TvType.AnimeMovie
        val item = JSONObject().put("title", r.name).put("ids", ids)
        val body = if (isMovie) {
            JSONObject().put("movies", JSONArray().put(item))
        } else {
            val listKey = if (anime) "anime" else "shows"
            item.put("seasons", JSONArray().put(JSONObject()
                .put("number", season ?: 1)
                .put("episodes", JSONArray().put(JSONObject().put("number", episode ?: 1)))))
            // For example, season 2 episode 5 of an anime gives {"anime":[{title, ids,
            // "seasons":[{"number":2,"episodes":[{"number":5}]}]}]}. A missing season or episode
            // becomes 1.
            JSONObject().put(listKey, JSONArray().put(item))
        }
        call(simkl("$simklApi/sync/history", token)
            .post(body.toString().toRequestBody("application/json".toMediaType())).build())
        Log.i("trackers", "Simkl: ${r.name}" + if (isMovie) "" else " S${season ?: 1}E${episode ?: 1}")
    }

    // ----- HTTP (blocking; call on IO) -------------------------------------

    private fun simkl(url: String, token: String): Request.Builder = Request.Builder().url(url)
        .header("Authorization", "Bearer $token")
        .header("simkl-api-key", clientId(Service.SIMKL))

    /** Fire a request, return its JSON body (empty when it isn't JSON). A 401
     *  means the token is invalid or expired and is thrown as "signed out";
     *  other failures throw with the status and the start of the body. */
    private fun call(req: Request): JSONObject = app.baseClient.newCall(req).execute().use { resp ->
        val text = resp.body.string()
        // The body is read before the status check so its first 120 characters can go into the
        // error, and use closes the response either way.
        if (resp.code == 401) error("signed out (401)")
        if (!resp.isSuccessful) error("HTTP ${resp.code}: ${text.take(120)}")
        // An empty or non-JSON success body becomes an empty object, so writes whose reply is
        // ignored still succeed.
        runCatching { JSONObject(text) }.getOrDefault(JSONObject())
    }
}

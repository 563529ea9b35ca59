package io.github.zenvevio.cloudstream

import android.content.SharedPreferences
import com.fasterxml.jackson.core.type.TypeReference
import com.elvarex.cloudstream3.app
import com.elvarex.cloudstream3.mapper
import com.elvarex.cloudstream3.utils.DataStore
import java.io.File
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request

/**
 * The repositories the user added (kept in preferences), their plugin lists, and the `.cs3`
 * files downloaded from them under [extensionsDir].
 */
object RepositoryManager {
    private const val REPOSITORIES_KEY = "REPOSITORIES_KEY"
    private const val JSDELIVR_KEY = "USE_JSDELIVR"

    private val prefs: SharedPreferences get() = DataStore.getSharedPrefs(App.context)

    /** Where online plugins are stored: `{filesDir}/Extensions/<repository>/<plugin>.cs3`. */
    val extensionsDir: File get() = File(App.context.filesDir, "Extensions")

    /** Load GitHub raw files through jsDelivr's mirror when GitHub is blocked. */
    var useJsDelivr: Boolean
        get() = prefs.getBoolean(JSDELIVR_KEY, false)
        set(value) { prefs.edit().putBoolean(JSDELIVR_KEY, value).apply() }

    @get:JvmName("repositoryList")
    val repositories: List<RepositoryData> get() = getRepositories()

    fun getRepositories(): List<RepositoryData> {
        val json = prefs.getString(REPOSITORIES_KEY, null) ?: return emptyList()
        return runCatching { mapper.readValue(json, object : TypeReference<List<RepositoryData>>() {}) }.getOrNull().orEmpty()
    }

    private fun saveRepositories(list: List<RepositoryData>) = synchronized(this) {
        prefs.edit().putString(REPOSITORIES_KEY, mapper.writeValueAsString(list)).apply()
    }

    /** Adds [data] unless a repository with its url is already there; true when it was added. */
    fun addRepositoryData(data: RepositoryData): Boolean = synchronized(this) {
        val list = getRepositories()
        if (list.any { it.url == data.url }) return false
        saveRepositories(list + data)
        true
    }

    /** Forgets the repository and deletes the plugin files downloaded from it. */
    fun removeRepository(url: String) {
        saveRepositories(getRepositories().filter { it.url != url })
        File(extensionsDir, sanitizedFileName(url)).deleteRecursively()
    }

    /**
     * `https://raw.githubusercontent.com/user/repo/branch/path` becomes
     * `https://cdn.jsdelivr.net/gh/user/repo@branch/path` while [useJsDelivr] is on; anything
     * else is returned as it is.
     */
    fun convertRawGitUrl(url: String): String {
        if (!useJsDelivr) return url
        val match = RAW_GITHUB.matchEntire(url) ?: return url
        val (user, repo, branch, path) = match.destructured
        return "https://cdn.jsdelivr.net/gh/$user/$repo@$branch/$path"
    }

    private val RAW_GITHUB = Regex("^https?://raw\\.githubusercontent\\.com/([^/]+)/([^/]+)/([^/]+)/(.+)$")
    private val SHORTCODE = Regex("^[A-Za-z0-9_-]{2,40}$")

    /**
     * The repository address behind what the user typed: a link, a `cloudstreamrepo://` or
     * `https://cs.repo/` link, or a shortcode (looked up through the link shortener at the
     * `cs.repo.shortcodes` setting).
     */
    suspend fun resolveUrl(input: String): String {
        val text = input.trim()
        val stripped = when {
            text.startsWith("cloudstreamrepo://", true) -> text.substring("cloudstreamrepo://".length)
            text.startsWith("https://cs.repo/", true) -> text.substring("https://cs.repo/".length)
            else -> text
        }
        if (stripped.startsWith("http://", true) || stripped.startsWith("https://", true)) return stripped
        if (SHORTCODE.matches(stripped)) {
            val base = System.getProperty("cs.repo.shortcodes") ?: "https://cutt.ly"
            // The shortener answers with a redirect to the repository; where it lands is the address.
            return withContext(Dispatchers.IO) {
                app.baseClient.newCall(Request.Builder().url("$base/$stripped").build()).execute().use {
                    if (!it.isSuccessful) throw IllegalArgumentException("No repository has the code $stripped")
                    it.request.url.toString()
                }
            }
        }
        return "https://$stripped"
    }

    /** The repository's manifest, or null when the address answers with anything else. */
    suspend fun parseRepository(url: String): Repository? = runCatching {
        val response = app.get(convertRawGitUrl(url), timeout = 20)
        if (!response.isSuccessful) return null
        mapper.readValue(response.text, Repository::class.java)
    }.getOrNull()

    /** Fetches and stores the repository behind [input]; throws when it isn't one. */
    suspend fun addRepository(input: String): RepositoryData {
        val url = resolveUrl(input)
        val repo = parseRepository(url) ?: throw IllegalArgumentException("Not a repository: $url")
        val data = RepositoryData(repo.iconUrl, repo.name, url, repo.description)
        addRepositoryData(data)
        return getRepositories().firstOrNull { it.url == url } ?: data
    }

    /** Every plugin of every plugin list of the repository; lists that fail to load are skipped. */
    suspend fun getRepoPlugins(data: RepositoryData): List<PluginWrapper> {
        val repo = parseRepository(data.url) ?: return emptyList()
        return repo.pluginLists.flatMap { list ->
            runCatching {
                val response = app.get(convertRawGitUrl(list), timeout = 20)
                if (!response.isSuccessful) return@runCatching emptyList<SitePlugin>()
                mapper.readValue(response.text, object : TypeReference<List<SitePlugin>>() {})
            }.getOrNull().orEmpty().map { PluginWrapper(repo, data, it) }
        }
    }

    /** A file name made of letters, digits, `.`, `_` and `-` only. */
    fun sanitizedFileName(name: String): String = name.replace(Regex("[^A-Za-z0-9._-]"), "_")

    fun pluginPath(internalName: String, repositoryUrl: String, extension: String): File =
        File(extensionsDir, "${sanitizedFileName(repositoryUrl)}/${sanitizedFileName(internalName)}.$extension")

    /**
     * Downloads [url] to [file]. With a [hash] (SHA-256, hex), a download that doesn't match is
     * refused and [file] is left as it was.
     */
    suspend fun download(url: String, file: File, hash: String?): File {
        val response = app.get(convertRawGitUrl(url), timeout = 60)
        if (!response.isSuccessful) throw IllegalStateException("Download failed: HTTP ${response.code}")
        val bytes = response.body.bytes()
        if (hash != null && !hash.equals(sha256(bytes), true)) throw SecurityException("Hash mismatch for ${file.name}")
        file.parentFile?.mkdirs()
        val temp = File(file.path + ".part")
        temp.writeBytes(bytes)
        if (file.exists()) { file.setWritable(true); file.delete() }
        if (!temp.renameTo(file)) throw IllegalStateException("Couldn't write ${file.name}")
        return file
    }

    internal fun sha256(bytes: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
}

package io.github.zenvevio.cloudstream

import android.content.Context
import android.content.SharedPreferences
import android.content.res.AssetManager
import android.content.res.Resources
import android.os.Build
import android.os.Process
import android.util.Log
import com.fasterxml.jackson.core.type.TypeReference
import com.elvarex.cloudstream3.APIHolder
import com.elvarex.cloudstream3.CommonActivity
import com.elvarex.cloudstream3.MainAPI
import com.elvarex.cloudstream3.actions.VideoClickActionHolder
import com.elvarex.cloudstream3.mapper
import com.elvarex.cloudstream3.plugins.BasePlugin
import com.elvarex.cloudstream3.plugins.Plugin
import com.elvarex.cloudstream3.utils.DataStore
import com.elvarex.cloudstream3.utils.extractorApis
import dalvik.system.PathClassLoader
import java.io.File
import java.io.InputStream
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext

/**
 * Loads, installs and unloads `.cs3` plugins.
 */
object PluginManager {
    private const val PLUGINS_KEY = "PLUGINS_KEY"

    /** Loaded by absolute file path. */
    val loaded = ConcurrentHashMap<String, LoadedPlugin>()

    /**
     * Plugins that failed to load this session, by internal name → the reason.
     * Cleared when a plugin loads, is reinstalled or is uninstalled.
     */
    val failures = ConcurrentHashMap<String, Throwable>()

    /** Live load progress: plugins done out of the total. */
    private val _progress = MutableStateFlow(LoadProgress(0, 0))
    val progress: StateFlow<LoadProgress> = _progress

    /**
     * Bumped whenever plugins are loaded, unloaded, installed or removed, so observers know
     * to re-read [loaded].
     */
    private val _version = MutableStateFlow(0)
    val version: StateFlow<Int> = _version
    private fun changed() { _version.update { it + 1 } }

    fun bumpVersion() = changed()

    /**
     * The heavy work — unzipping, class-loading, resource indexing — is capped at
     * [Memory.loadParallelism] parallel loads and runs below normal thread priority.
     */
    private val loading = Engine.dispatcher.limitedParallelism(Memory.loadParallelism)

    /** Thread priority for plugin loads: background on Android 10+, a smaller lowering below that. */
    internal val LOAD_PRIORITY =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            Process.THREAD_PRIORITY_BACKGROUND
        else 5

    private val prefs: SharedPreferences get() = DataStore.getSharedPrefs(App.context)

    /** The currently installed/loaded on-disk plugins. */
    fun installed(): List<PluginData> {
        val json = prefs.getString(PLUGINS_KEY, null) ?: return emptyList()
        return mapper.readValue(json, object : TypeReference<List<PluginData>>() {}) ?: emptyList()
    }

    private fun saveInstalled(list: List<PluginData>) = synchronized(this) {
        prefs.edit().putString(PLUGINS_KEY, mapper.writeValueAsString(list)).apply()
    }

    /** The plugin's file on disk — its recorded path, else its repository path — or null if neither exists. */
    fun localFile(data: PluginData): File? {
        File(data.filePath).takeIf { it.isFile }?.let { return it }
        val repoUrl = data.repositoryUrl ?: return null
        val remote = RepositoryManager.pluginPath(data.internalName, repoUrl, "cs3")
        return remote.takeIf { it.isFile }
    }

    /** Record/refresh a plugin's entry. */
    internal fun record(data: PluginData) = synchronized(this) {
        val list = installed().filter { it.internalName != data.internalName } + data
        saveInstalled(list)
    }

    /** Load every installed plugin and wait for them all to finish. Returns load errors. */
    suspend fun loadAll(onHomeLoaded: (Boolean) -> Unit = {}): Map<String, Throwable> = coroutineScope {
        val list = installed()
        _progress.value = LoadProgress(0, list.size)
        list.map { p -> async { loadOne(p) } }.awaitAll()
        onHomeLoaded(loaded.isNotEmpty())
        list.mapNotNull { p -> failures[p.internalName]?.let { p.internalName to it } }.toMap()
    }

    private suspend fun loadOne(data: PluginData) {
        withContext(loading) {
            runCatching { Process.setThreadPriority(LOAD_PRIORITY) }
            try {
                val file = localFile(data)
                var use = data
                if (file != null) {
                    if (file.absolutePath != data.filePath) {
                        use = data.copy(filePath = file.absolutePath).also { record(it) }
                    }
                    loadPlugin(file, use)
                } else {
                    // No local copy (e.g. restored from another device): download it again
                    // instead of failing the load.
                    runCatching { redownload(use) }.onSuccess { (f, d) ->
                        failures.remove(data.internalName)
                        loadPlugin(f, d)
                    }.exceptionOrNull()?.let { e ->
                        failures[data.internalName] = IllegalStateException(
                            "Its file is missing and couldn't be downloaded again (${e.message ?: e}). Tap Reinstall.")
                    }
                }
            } finally {
                runCatching { Process.setThreadPriority(Process.THREAD_PRIORITY_DEFAULT) }
            }
            _progress.update { it.copy(done = it.done + 1) }
        }
    }

    /**
     * The recovery path: download the plugin again, from its recorded URL or else from its
     * repository's current listing.
     */
    private suspend fun redownload(data: PluginData): Pair<File, PluginData> {
        val local = File(data.filePath).takeIf { it.absolutePath.startsWith(RepositoryManager.extensionsDir.absolutePath) }
            ?: RepositoryManager.pluginPath(data.internalName, data.repositoryUrl ?: "restored", "cs3")
        val direct = data.url?.let { url -> runCatching { RepositoryManager.download(url, local, null) } }
        if (direct != null && direct.isSuccess) {
            val fixed = data.copy(filePath = local.absolutePath)
            if (fixed != data) record(fixed)
            return local to fixed
        }
        val repo = RepositoryManager.repositories.firstOrNull { it.url == data.repositoryUrl }
            ?: throw (direct?.exceptionOrNull() ?: IllegalStateException("no download address"))
        val found = RepositoryManager.getRepoPlugins(repo)
            ?.firstOrNull { it.plugin.internalName == data.internalName }
            ?: throw IllegalStateException("${repo.name} no longer lists it")
        val file = RepositoryManager.pluginPath(found.plugin.internalName, found.repositoryData.url, "cs3")
        RepositoryManager.download(found.plugin.url, file, found.plugin.fileHash)
        val fixed = PluginData(
            found.plugin.internalName, found.plugin.url, true, file.absolutePath,
            found.plugin.version, found.repositoryData.url, found.plugin.name
        )
        record(fixed)
        return file to fixed
    }

    /**
     * Reinstall a plugin: delete its file, download it again and load it, replacing whatever
     * is loaded.
     */
    suspend fun reinstall(internalName: String): Result<Unit> = runCatching {
        val data = installed().first { it.internalName == internalName }
        unloadPlugin(File(data.filePath).absolutePath)
        File(data.filePath).delete()
        val (file, fixed) = redownload(data)
        failures.remove(internalName)
        loadPlugin(file, fixed).getOrThrow()
        changed()
    }

    /**
     * Load a plugin from a file. Idempotent per path. The file is made read-only before it's
     * loaded.
     */
    fun loadPlugin(file: File, data: PluginData): Result<LoadedPlugin> = runCatching {
        val existing = loaded[file.absolutePath]
        if (existing != null) return@runCatching existing

        if (!file.setReadOnly()) Log.w(TAG, "Couldn't make ${file.name} read-only")

        val pathClassLoader = PathClassLoader(file.absolutePath, App.context.classLoader)
        val manifest = pathClassLoader.getResourceAsStream("manifest.json")?.use { stream ->
            mapper.readValue(stream.readBytes(), object : TypeReference<BasePlugin.Manifest>() {})
        } ?: throw IllegalStateException("No manifest.json in ${file.name}")
        val klass = manifest.pluginClassName ?: throw IllegalStateException("No plugin class in ${file.name}")
        val plugin = pathClassLoader.loadClass(klass).getDeclaredConstructor().newInstance() as BasePlugin
        plugin.filename = file.absolutePath
        // Only plugins whose manifest asks for bundled resources get a Resources over their file.
        if (manifest.requiresResources && plugin is Plugin) {
            plugin.resources = resourcesOf(file)
        }

        val activity = CommonActivity.activity
        try {
            loadWith(plugin, activity ?: App.context)
        } catch (e: ClassCastException) {
            // Some plugins cast the context they're handed to an Activity; if the host
            // activity isn't up yet that throws. Wait briefly for it and retry once.
            if (activity != null || "Activity" !in (e.message ?: "")) throw e
            var waited = 0
            while (CommonActivity.activity == null && waited < 15_000) {
                Thread.sleep(100); waited += 100
            }
            val ready = CommonActivity.activity ?: throw e
            loadWith(plugin, ready)
        }

        val loadedPlugin = LoadedPlugin(data.copy(version = manifest.version ?: data.version), manifest, plugin, pathClassLoader)
        loaded[file.absolutePath] = loadedPlugin
        failures.remove(data.internalName)
        changed()
        loadedPlugin
    }.onFailure {
        failures[data.internalName] = it
        Log.e(TAG, "Failed to load ${file.name}", it)
        changed()
    }

    private fun loadWith(
        plugin: BasePlugin,
        context: Context
    ) = synchronized(registerLock) {
        when (plugin) {
            is Plugin -> plugin.load(context)
            else -> plugin.load()
        }
    }

    /**
     * A `Resources` over the plugin file, for plugins that read resources bundled in the
     * `.cs3`. Built by hand via the hidden `addAssetPath` API.
     */
    private fun resourcesOf(file: File): Resources? = runCatching {
        val am = AssetManager::class.java.getDeclaredConstructor().newInstance()
        AssetManager::class.java.getMethod("addAssetPath", String::class.java)
            .invoke(am, file.absolutePath)
        val base = App.context.resources
        Resources(am, base.displayMetrics, base.configuration)
    }.getOrNull()

    /**
     * Install/update one file: `unload → download → record → (load)`. When [load] is false
     * the file is downloaded and recorded but not loaded.
     */
    suspend fun installFile(
        url: String,
        hash: String?,
        internalName: String,
        target: File,
        repositoryUrl: String?,
        load: Boolean
    ): Boolean = runCatching {
        unloadPlugin(target.absolutePath)
        RepositoryManager.download(url, target, hash)
        val existing = installed().firstOrNull { it.internalName == internalName }
        val data = PluginData(
            internalName, url, true, target.absolutePath,
            existing?.version ?: 0, repositoryUrl ?: existing?.repositoryUrl, existing?.name ?: internalName
        )
        record(data)
        if (load) {
            loadPlugin(target, data).getOrThrow()
        }
        changed()
    }.isSuccess

    /** Delete a file from disk and unload its plugin. Accepts any `.cs3` file. */
    fun deleteFile(file: File): Boolean {
        unloadPlugin(file.absolutePath)
        // Drop the matching installed entry (if any).
        val all = installed().filter { File(it.filePath).absolutePath != file.absolutePath }
        saveInstalled(all)
        val deleted = file.delete() || !file.exists()
        changed()
        return deleted
    }

    fun unloadPlugin(absolutePath: String) {
        val lp = loaded.remove(absolutePath) ?: return
        runCatching { lp.instance.beforeUnload() }
        val source = lp.instance.filename
        // Drop every provider, extractor and video action this plugin registered.
        APIHolder.apis.filter { it.sourcePlugin == source }
            .forEach { APIHolder.removePluginMapping(it) }
        APIHolder.allProviders.withLock { APIHolder.allProviders.removeAll { it.sourcePlugin == source } }
        extractorApis.withLock { extractorApis.removeAll { it.sourcePlugin == source } }
        VideoClickActionHolder.removeFrom(source)
        changed()
    }

    /** Install or update a plugin from its repository listing. */
    suspend fun install(wrapper: PluginWrapper): Result<LoadedPlugin> {
        val repoData = wrapper.repositoryData
        val plugin = wrapper.plugin
        val target = RepositoryManager.pluginPath(plugin.internalName, repoData.url, "cs3")
        val old = installed().firstOrNull { it.internalName == plugin.internalName }
        val oldFile = old?.let { localFile(it) }

        // Download first; unload/delete the old file only after it succeeds, so a failed
        // update keeps the working plugin.
        val downloaded = runCatching { RepositoryManager.download(plugin.url, target, plugin.fileHash) }
            .getOrElse { return Result.failure(it) }
        if (oldFile != null) unloadPlugin(oldFile.absolutePath)
        if (oldFile != null && oldFile.absolutePath != downloaded.absolutePath) oldFile.delete()

        val data = PluginData(
            internalName = plugin.internalName,
            url = plugin.url,
            isOnline = true,
            filePath = downloaded.absolutePath,
            version = plugin.version,
            repositoryUrl = repoData.url,
            name = plugin.name,
        )
        record(data)
        return loadPlugin(downloaded, data)
    }

    /**
     * Import a `.cs3` from a local stream. Written under `extensions/local/`, recorded as an
     * offline install, and loaded.
     */
    fun sideload(name: String, input: InputStream): Result<LoadedPlugin> = runCatching {
        require(name.endsWith(".cs3")) { "Expected a .cs3 file" }
        val localDir = File(RepositoryManager.extensionsDir, "local")
        val file = File(RepositoryManager.extensionsDir, "local/$name")
        require(file.canonicalPath.startsWith(localDir.canonicalPath + File.separator)) { "Invalid file name" }
        file.parentFile!!.mkdirs()
        unloadPlugin(file.absolutePath)
        file.delete()
        file.outputStream().use { input.copyTo(it) }
        val internalName = name.removeSuffix(".cs3")
        val data = PluginData(internalName, null, false, file.absolutePath, 0, null, internalName)
        record(data)
        loadPlugin(file, data).getOrThrow()
    }

    /** Uninstall a plugin. */
    fun uninstall(internalName: String) {
        val data = installed().firstOrNull { it.internalName == internalName } ?: return
        unloadPlugin(File(data.filePath).absolutePath)
        File(data.filePath).delete()
        saveInstalled(installed().filter { it.internalName != internalName })
        failures.remove(internalName)
        changed()
    }

    /**
     * Install what's missing from every repository: installed plugins whose file is gone from
     * disk and, when [includeNew], new plugins that pass the status, NSFW and language
     * filters. Returns the names of plugins installed.
     */
    suspend fun installMissing(includeNew: Boolean): List<String> {
        val installed = installed().associateBy { it.internalName }
        val installedNow = ArrayList<String>()
        val languages = Settings.extensionLanguages
        for (repo in RepositoryManager.repositories) {
            val plugins = RepositoryManager.getRepoPlugins(repo) ?: continue
            for (wrapper in plugins) {
                val plugin = wrapper.plugin
                // Already installed but its file is gone from disk — re-fetch it regardless
                // of `includeNew` (that only gates brand-new plugins).
                val existing = installed[plugin.internalName]
                val refetchLostFile = existing != null && localFile(existing) == null
                val newPlugin = existing == null && includeNew && plugin.status != 0 &&
                    !(plugin.tvTypes?.any { it.equals("NSFW", true) } == true && !ContentFilter.nsfwAllowed) &&
                    (languages.isEmpty() || plugin.language == null || plugin.language.lowercase() in languages)
                if (!refetchLostFile && !newPlugin) continue
                install(wrapper).onSuccess {
                    installedNow += plugin.name
                }
            }
        }
        return installedNow
    }

    /**
     * Whether the repository's [version]/[url] should replace [local]: a newer version, or a
     * different version that also points at a different URL.
     */
    fun outdated(local: PluginData, version: Int, url: String?): Boolean =
        version > local.version || (version != local.version && url != null && local.url != null && url != local.url)

    /**
     * Update the plugin behind [api] if its repository lists a build that [outdated] prefers.
     * @return true when a fresh plugin file was installed and loaded.
     */
    suspend fun repair(api: MainAPI): Boolean {
        val file = api.sourcePlugin ?: return false
        // `sourcePlugin` may be the full path or just the file name, so match either.
        val installed = installed().firstOrNull {
            it.isOnline && it.repositoryUrl != null &&
                (it.filePath == file || File(it.filePath).name == File(file).name)
        } ?: return false
        val repository = RepositoryManager.repositories.firstOrNull { it.url == installed.repositoryUrl } ?: return false
        val hosted = RepositoryManager.getRepoPlugins(repository)
            ?.firstOrNull { it.plugin.internalName == installed.internalName } ?: return false
        if (!outdated(installed, hosted.plugin.version, hosted.plugin.url)) return false
        return install(hosted).isSuccess
    }

    /**
     * Update every installed online plugin that [outdated] says its repository has replaced.
     * @return internal names that were updated.
     */
    suspend fun updateAll(): List<String> {
        val updatedNow = ArrayList<String>()
        val onlineByRepo = installed().filter { it.isOnline && it.repositoryUrl != null }
            .groupBy { it.repositoryUrl!! }
        for ((repoUrl, datas) in onlineByRepo) {
            val repo = RepositoryManager.repositories.firstOrNull { it.url == repoUrl } ?: continue
            val hosted = RepositoryManager.getRepoPlugins(repo) ?: continue
            for (data in datas) {
                val wrapper = hosted.firstOrNull { it.plugin.internalName == data.internalName } ?: continue
                if (outdated(data, wrapper.plugin.version, wrapper.plugin.url)) {
                    install(wrapper).onSuccess { updatedNow += data.internalName }
                }
            }
        }
        return updatedNow
    }

    private const val TAG = "plugins"
    private val registerLock = Any()
}

/*
 * Exposes plugin install, delete, listing, unloading and loading as one object whose methods
 * forward to the shared io.github.zenvevio.cloudstream PluginManager and RepositoryManager.
 * Installed records are split into online and local PluginData arrays by their isOnline flag.
 * Loaded plugins are reduced to their instances. Unloading, and a single load that succeeds, are
 * followed by bumpVersion.
 */
package com.elvarex.cloudstream3.plugins

import android.app.Activity
import android.content.Context
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Thin wrapper; all real logic delegates to the shared `PluginManager` object.
 */
object PluginManager {
    // Plugins are downloaded to {filesDir}/Extensions.
    const val ONLINE_PLUGINS_FOLDER = "Extensions"

    /**
     * Gets the install target from RepositoryManager.pluginPath with the "cs3" argument, then
     * passes the URL, hash, name, target and repository URL to installFile; the activity is
     * ignored.
     */
    suspend fun downloadPlugin(
        @Suppress("UNUSED_PARAMETER") activity: Activity?,
        pluginUrl: String,
        pluginHash: String?,
        internalName: String,
        repositoryUrl: String,
        loadPlugin: Boolean
    ): Boolean {
        val target = io.github.zenvevio.cloudstream.RepositoryManager.pluginPath(
            internalName, repositoryUrl, "cs3"
        )
        return io.github.zenvevio.cloudstream.PluginManager.installFile(
            pluginUrl,
            pluginHash,
            internalName,
            target,
            repositoryUrl,
            loadPlugin
        )
    }

    /**
     * Overload for a file the caller chooses: passes null where the other overload passes the
     * repository URL.
     */
    suspend fun downloadPlugin(
        @Suppress("UNUSED_PARAMETER") activity: Activity?,
        pluginUrl: String,
        pluginHash: String?,
        internalName: String,
        file: File,
        loadPlugin: Boolean
    ): Boolean {
        return io.github.zenvevio.cloudstream.PluginManager.installFile(
            pluginUrl,
            pluginHash,
            internalName,
            file,
            null,
            loadPlugin
        )
    }

    suspend fun deletePlugin(file: File): Boolean {
        return io.github.zenvevio.cloudstream.PluginManager.deleteFile(file)
    }

    /** Keys stay as in the shared map. */
    fun getPlugins(): Map<String, BasePlugin> {
        // mapValues builds a new map of each entry's instance, so callers get a copy rather than
        // the shared map.
        return io.github.zenvevio.cloudstream.PluginManager.loaded
            .mapValues { it.value.instance }
            .toMutableMap()
    }

    fun getPluginsOnline(): Array<PluginData> {
        return io.github.zenvevio.cloudstream.PluginManager.installed()
            .filter { it.isOnline }
            .map { PluginData(it.internalName, it.url, true, it.filePath, it.version) }
            .toTypedArray()
    }

    /**
     * Mirror of getPluginsOnline: keeps records whose isOnline is false and marks them false in
     * PluginData.
     */
    fun getPluginsLocal(): Array<PluginData> {
        return io.github.zenvevio.cloudstream.PluginManager.installed()
            .filter { !it.isOnline }
            .map { PluginData(it.internalName, it.url, false, it.filePath, it.version) }
            .toTypedArray()
    }

    fun unloadPlugin(absolutePath: String) {
        io.github.zenvevio.cloudstream.PluginManager.unloadPlugin(absolutePath)
        // bumpVersion runs after every unloadPlugin call that returns.
        io.github.zenvevio.cloudstream.PluginManager.bumpVersion()
    }

    private fun sanitize(name: String): String {
        return io.github.zenvevio.cloudstream.RepositoryManager.sanitizedFileName(name)
    }

    fun getPluginPath(context: Context, internalName: String, repositoryUrl: String): File {
        // Gives filesDir/Extensions/<sanitized repository URL>/<sanitized internal name>.cs3,
        // built here without calling RepositoryManager.pluginPath.
        return File("${context.filesDir}/$ONLINE_PLUGINS_FOLDER/${sanitize(repositoryUrl)}/${sanitize(internalName)}.cs3")
    }

    suspend fun loadSinglePlugin(@Suppress("UNUSED_PARAMETER") context: Context, apiName: String): Boolean {
        return withContext(Dispatchers.IO) {
            // Strips every "provider" from internalName, ignoring case, then compares exactly:
            // "MyProvider" becomes "My" and so matches apiName "My". The first match wins, and no
            // match returns false.
            val data = io.github.zenvevio.cloudstream.PluginManager.installed()
                .firstOrNull { it.internalName.replace("provider", "", true) == apiName }
                ?: return@withContext false
            val success = io.github.zenvevio.cloudstream.PluginManager.loadPlugin(
                File(data.filePath), data
            ).isSuccess
            if (success) io.github.zenvevio.cloudstream.PluginManager.bumpVersion()
            success
        }
    }
}

/*
 * Holds a loaded plugin's data, manifest, instance and class loader, and finds its providers and
 * extractors by matching sourcePlugin to the instance's filename.
 */
package io.github.zenvevio.cloudstream

import com.elvarex.cloudstream3.MainAPI
import com.elvarex.cloudstream3.plugins.BasePlugin
import com.elvarex.cloudstream3.utils.extractorApis

class LoadedPlugin(
    val data: PluginData,
    val manifest: BasePlugin.Manifest,
    val instance: BasePlugin,
    val loader: ClassLoader
) {
    /**
     * Filtered again on every read, so it follows Engine's current list.
     */
    val providers: List<MainAPI>
        get() = Engine.loadedExtensions().filter { it.sourcePlugin == instance.filename }

    /** Extractor hosts registered by this plugin. */
    val extractorCount: Int
        get() = extractorApis.count { it.sourcePlugin == instance.filename }
}

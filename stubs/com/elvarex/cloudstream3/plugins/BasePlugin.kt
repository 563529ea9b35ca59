// Stand-in for the provider API's plug-in base classes (com.elvarex.cloudstream3.plugins.BasePlugin, Plugin), written from the app's callers.
package com.elvarex.cloudstream3.plugins

import android.content.Context
import android.content.res.Resources
import com.elvarex.cloudstream3.APIHolder
import com.elvarex.cloudstream3.MainAPI
import com.elvarex.cloudstream3.utils.ExtractorApi
import com.elvarex.cloudstream3.utils.extractorApis
import com.fasterxml.jackson.annotation.JsonIgnoreProperties

/** A plug-in's entry class; the app creates it from the `.cs3` file and calls [load]. */
open class BasePlugin {
    /** The plug-in's file, set by the loader. */
    var filename: String? = null

    open fun load() {}

    open fun beforeUnload() {}

    /** Adds a provider, marked as this plug-in's. */
    fun registerMainAPI(element: MainAPI) {
        element.sourcePlugin = filename
        APIHolder.allProviders.withLock { APIHolder.allProviders.add(element) }
        APIHolder.apis.withLock { APIHolder.apis.add(element) }
    }

    /** Adds a link extractor, marked as this plug-in's. */
    fun registerExtractorAPI(element: ExtractorApi) {
        element.sourcePlugin = filename
        extractorApis.withLock { extractorApis.add(element) }
    }

    /** The `manifest.json` inside the plug-in file. */
    @JsonIgnoreProperties(ignoreUnknown = true)
    data class Manifest(
        val name: String? = null,
        val pluginClassName: String? = null,
        val version: Int? = null,
        val requiresResources: Boolean = false,
    )
}

/** A plug-in that is handed a context, may bring its own resources and may open a settings screen. */
open class Plugin : BasePlugin() {
    var resources: Resources? = null
    var openSettings: ((Context) -> Unit)? = null

    open fun load(context: Context) = load()
}

package io.github.zenvevio.cloudstream

import com.fasterxml.jackson.annotation.JsonIgnoreProperties

/** One plugin entry as read by Jackson; unknown properties are ignored. */
@JsonIgnoreProperties(ignoreUnknown = true)
data class PluginData(
    val internalName: String,
    val url: String?,
    val isOnline: Boolean,
    val filePath: String,
    val version: Int,
    val repositoryUrl: String? = null,
    val name: String? = null,
)

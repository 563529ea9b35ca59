/*
 * Describes a plugin repository read from JSON; unknown fields are ignored, and manifestVersion
 * defaults to 1.
 */
package io.github.zenvevio.cloudstream

import com.fasterxml.jackson.annotation.JsonIgnoreProperties

@JsonIgnoreProperties(ignoreUnknown = true)
data class Repository(
    val iconUrl: String? = null,
    val name: String,
    val description: String? = null,
    val manifestVersion: Int = 1,
    val pluginLists: List<String>,
)

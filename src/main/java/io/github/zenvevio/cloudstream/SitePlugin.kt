/*
 * Describes one plugin entry read as JSON; only url, status, version, name and internalName lack
 * defaults, and every other field has one.
 */
package io.github.zenvevio.cloudstream

import com.fasterxml.jackson.annotation.JsonIgnoreProperties

/**
 * JSON fields not declared here are skipped instead of failing deserialization.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
data class SitePlugin(
    val url: String,
    val status: Int,
    val version: Int,
    val apiVersion: Int = 1,
    val name: String,
    val internalName: String,
    val authors: List<String> = emptyList(),
    val description: String? = null,
    val repositoryUrl: String? = null,
    val tvTypes: List<String>? = null,
    val language: String? = null,
    val iconUrl: String? = null,
    val fileSize: Long? = null,
    val fileHash: String? = null,
    val jarUrl: String? = null,
    val jarHash: String? = null,
    val jarFileSize: Long? = null,
)

/*
 * Models one repository read from JSON: name and url are required, and any unknown fields are
 * ignored.
 */
package io.github.zenvevio.cloudstream

import com.fasterxml.jackson.annotation.JsonIgnoreProperties

@JsonIgnoreProperties(ignoreUnknown = true)
data class RepositoryData(
    val iconUrl: String? = null,
    val name: String,
    val url: String,
    val description: String? = null
)

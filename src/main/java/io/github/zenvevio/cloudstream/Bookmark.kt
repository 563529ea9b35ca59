package io.github.zenvevio.cloudstream

import com.fasterxml.jackson.annotation.JsonIgnoreProperties

/**
 * A locally saved item in the user's own list.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
data class Bookmark(
    val apiName: String,
    val url: String,
    val name: String,
    val posterUrl: String?,
    val type: String?,
    val addedAt: Long,
)

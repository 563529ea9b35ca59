/*
 * Account profile read from JSON by Jackson: unknown keys are skipped, and the avatar URL and its
 * request headers default to null when missing.
 */
package com.elvarex.cloudstream3.syncproviders

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty

@JsonIgnoreProperties(ignoreUnknown = true)
data class AuthUser(
    @JsonProperty("name") val name: String?,
    @JsonProperty("id") val id: Int,
    // avatar url
    @JsonProperty("profilePicture") val profilePicture: String? = null,
    // avatar headers
    @JsonProperty("profilePictureHeaders") val profilePictureHeaders: Map<String, String>? = null,
)

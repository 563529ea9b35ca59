package io.github.zenvevio.cloudstream

import com.fasterxml.jackson.annotation.JsonIgnoreProperties

/** A watch profile. Each profile gets its own library, home catalogs, settings and search history. */
@JsonIgnoreProperties(ignoreUnknown = true)
data class Profile(
    val id: String,
    val name: String,
    val avatar: String,   // avatar key, e.g. "smile:blue"
    val kids: Boolean = false,
    val pin: String? = null,
    val filter: KidsFilter = KidsFilter(),
)

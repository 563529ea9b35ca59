package io.github.zenvevio.cloudstream

import com.fasterxml.jackson.annotation.JsonIgnoreProperties

/**
 * A named title collection; UI calls them folders.
 *
 * @param items the list's titles, each a [Bookmark].
 */
@JsonIgnoreProperties(ignoreUnknown = true)
data class UserList(
    val id: String,
    val name: String,
    val items: List<Bookmark> = emptyList(),
    val createdAt: Long = 0,
    val updatedAt: Long = 0,
)

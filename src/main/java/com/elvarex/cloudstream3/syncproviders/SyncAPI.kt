/*
 * Base for sync providers: subclasses override the three identifying strings, which default to
 * empty, and nested types describe library lists and their sorting.
 */
package com.elvarex.cloudstream3.syncproviders

import com.elvarex.cloudstream3.utils.UiText

abstract class SyncAPI {
    open val name: String = ""
    open val idPrefix: String = ""
    open val syncIdName: String = ""

    data class LibraryList(
        val name: UiText,
        val items: List<Any>
    )

    data class LibraryMetadata(
        val allLibraryLists: List<LibraryList>,
        val supportedListSorting: Set<Any>
    )
}

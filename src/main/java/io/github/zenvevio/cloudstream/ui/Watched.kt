/*
 * Titles marked watched by hand from a poster's action sheet (the Up next row), kept per profile
 * beside the Library's data. A change tells the Library's listeners, so the rows redraw.
 */
package io.github.zenvevio.cloudstream.ui

import io.github.zenvevio.cloudstream.Library

/** Per-profile set of titles the viewer marked watched, keyed by source and url. */
object Watched {
    private fun marked(): Set<String> = Library.file().second.getStringSet("watched", null).orEmpty()

    private fun save(set: Set<String>) {
        Library.file().second.edit().putStringSet("watched", set).apply()
        Library.notifyChanged()
    }

    fun isMarked(apiName: String, url: String): Boolean = "$apiName|$url" in marked()

    fun mark(apiName: String, url: String) = save(marked() + "$apiName|$url")

    fun unmark(apiName: String, url: String) = save(marked() - "$apiName|$url")
}

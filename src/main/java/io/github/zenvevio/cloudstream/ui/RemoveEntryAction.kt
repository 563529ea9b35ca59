/*
 * Click handler that removes one watch entry from the history; its resume point stays.
 */
package io.github.zenvevio.cloudstream.ui

import io.github.zenvevio.cloudstream.Library
import io.github.zenvevio.cloudstream.WatchEntry

internal class RemoveEntryAction(private val entry: WatchEntry) : () -> Unit {
    override fun invoke() = Library.removeHistory(entry.apiName, entry.url)
}

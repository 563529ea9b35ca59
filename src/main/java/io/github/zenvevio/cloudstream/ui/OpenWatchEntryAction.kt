/*
 * Adapts a watch history entry into a no-argument click handler that hands it to openTitle.
 */
package io.github.zenvevio.cloudstream.ui

import io.github.zenvevio.cloudstream.WatchEntry

/** Opens the title of a watch history entry. */
internal class OpenWatchEntryAction(private val entry: WatchEntry) : () -> Unit {
    override fun invoke() {
        openTitle(entry)
    }
}

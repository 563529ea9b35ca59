/*
 * Zero-argument callback that hands its captured watch entry to openTitle.
 */
package io.github.zenvevio.cloudstream.ui

import io.github.zenvevio.cloudstream.WatchEntry

internal class LibraryEntryOpenAction(private val entry: WatchEntry) : () -> Unit {
    override fun invoke() = openTitle(entry)
}

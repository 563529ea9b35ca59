/*
 * Zero-argument callback handing its fixed WatchEntry to openTitle.
 */
package io.github.zenvevio.cloudstream.ui

import io.github.zenvevio.cloudstream.WatchEntry

internal class ContinueRowOpenTitle(
    private val entry: WatchEntry,
) : () -> Unit {
    override fun invoke() = openTitle(entry)
}

/*
 * Binds one WatchEntry to a callback; ContinueRowItems uses it as the card's focus callback.
 */
package io.github.zenvevio.cloudstream.ui

import io.github.zenvevio.cloudstream.WatchEntry

internal class ContinueRowEntryClick(
    private val onClick: (WatchEntry) -> Unit,
    private val entry: WatchEntry,
) : () -> Unit {
    override fun invoke() = onClick(entry)
}

/*
 * Sort key giving an item's episode number, or 0 when it has none.
 */
package io.github.zenvevio.cloudstream.ui

import io.github.zenvevio.cloudstream.Downloads

internal class EpisodeSortKey(): (Downloads.Item) -> Comparable<*> {
    override fun invoke(it: Downloads.Item): Comparable<*> {
        return it.episode ?: 0
    }
}

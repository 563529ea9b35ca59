/*
 * Sorts Downloads items by created, newest first; both arguments must be Item.
 */
package io.github.zenvevio.cloudstream

import io.github.zenvevio.cloudstream.Downloads.Item

// Оставим новые вверху, старые внизу
class CreatedDescendingComparator<T> : Comparator<T> {
    override fun compare(o1: T, o2: T): Int {
        return compareValues((o2 as Item).created, (o1 as Item).created)
    }
}

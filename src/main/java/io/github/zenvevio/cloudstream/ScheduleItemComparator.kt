package io.github.zenvevio.cloudstream

/** Stable schedule order by creation time. */
private class ScheduleItemComparator : Comparator<Downloads.Item> {
    /**
     * Oldest first; sortedWith is stable, so equal creation times keep queue order.
     */
    override fun compare(a: Downloads.Item, b: Downloads.Item): Int =
        compareValues(a.created, b.created)
}

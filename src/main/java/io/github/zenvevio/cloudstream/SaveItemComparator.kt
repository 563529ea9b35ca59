package io.github.zenvevio.cloudstream

/** Orders items by creation time. */
private class SaveItemComparator : Comparator<Downloads.Item> {
    /**
     * Oldest first; equal times return 0 and keep their input order under a stable sort.
     */
    override fun compare(a: Downloads.Item, b: Downloads.Item): Int =
        compareValues(a.created, b.created)
}

package io.github.zenvevio.cloudstream

class HeightComparator : Comparator<V> {
    /**
     * Ascending, so the lower height sorts first; ties return 0.
     */
    override fun compare(a: V, b: V): Int = compareValues(a.height, b.height)
}

package io.github.zenvevio.cloudstream

/** Falls back to bandwidth when [first] ties. */
class ThenBandwidthComparator(
    private val first: Comparator<HlsVariant>,
) : Comparator<HlsVariant> {
    override fun compare(a: HlsVariant, b: HlsVariant): Int {
        val h = first.compare(a, b)
        // Bandwidth only decides height ties; equal in both gives 0.
        return if (h != 0) h else compareValues(a.bandwidth, b.bandwidth)
    }
}

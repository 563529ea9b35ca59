/*
 * Orders variants by ascending height, so lower vertical resolutions sort first.
 */
package io.github.zenvevio.cloudstream

class HeightComparator : Comparator<HlsVariant> {
    override fun compare(a: HlsVariant, b: HlsVariant): Int = compareValues(a.height, b.height)
}

package io.github.zenvevio.cloudstream

import com.elvarex.cloudstream3.utils.ExtractorLink
import java.util.Comparator
import kotlin.comparisons.compareValues

/**
 * Then quality, best first — except above the preferred quality, where the nearest one leads.
 */
private class RankThenQualityDescending(
    private val base: Comparator<ExtractorLink>,
    private val preferred: Int,
) : Comparator<ExtractorLink> {
    override fun compare(a: ExtractorLink, b: ExtractorLink): Int {
        val inBase = base.compare(a, b)
        if (inBase != 0) return inBase
        // Arguments are swapped for descending order. With preferred 720, keys 720, 480, -1080,
        // -2160 give 720, 480, 1080, 2160.
        return compareValues(if (b.quality > preferred) -b.quality else b.quality, if (a.quality > preferred) -a.quality else a.quality)
    }
}

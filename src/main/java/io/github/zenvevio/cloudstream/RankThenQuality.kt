package io.github.zenvevio.cloudstream

import com.elvarex.cloudstream3.utils.ExtractorLink
import java.util.Comparator
import kotlin.comparisons.compareValues

/**
 * Then links at or below the preferred quality ahead of those above it. Only breaks ties that [base] left equal.
 */
private class RankThenQuality(
    private val base: Comparator<ExtractorLink>,
    private val preferred: Int,
) : Comparator<ExtractorLink> {
    override fun compare(a: ExtractorLink, b: ExtractorLink): Int {
        val inBase = base.compare(a, b)
        if (inBase != 0) return inBase
        // With preferred 720, qualities 480 and 720 both rank 0 and 1080 ranks 1; order within
        // each group stays tied.
        return compareValues(if (a.quality <= preferred) 0 else 1, if (b.quality <= preferred) 0 else 1)
    }
}

package io.github.zenvevio.cloudstream

import com.elvarex.cloudstream3.utils.ExtractorLink
import java.util.Comparator
import kotlin.comparisons.compareValues

/**
 * Then links in a wanted language first. Only breaks ties that [base] left equal.
 */
private class RankThenWanted(
    private val base: Comparator<ExtractorLink>,
    private val wanted: List<String>,
) : Comparator<ExtractorLink> {
    override fun compare(a: ExtractorLink, b: ExtractorLink): Int {
        val inBase = base.compare(a, b)
        if (inBase != 0) return inBase

        // Zero sorts before one, so a link in a wanted language precedes one that isn't; two alike
        // stay tied.
        return compareValues(
            if (Engine.speaks(wanted, a)) 0 else 1,
            if (Engine.speaks(wanted, b)) 0 else 1,
        )
    }
}

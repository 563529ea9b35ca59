package io.github.zenvevio.cloudstream

import com.elvarex.cloudstream3.utils.ExtractorLink
import java.util.Comparator
import kotlin.comparisons.compareValues

/** Orders by source only: downloaded links first. */
private val rankBySource = Comparator<ExtractorLink> { a, b ->
    compareValues(if (a.source == "Downloaded") 0 else 1, if (b.source == "Downloaded") 0 else 1)
}

/*
 * A provider ordering for sortedWith or any other sort that takes a Comparator.
 */
package io.github.zenvevio.cloudstream

import com.elvarex.cloudstream3.MainAPI
import java.util.Comparator
import kotlin.comparisons.compareValues

// Alphabetical by provider name, ignoring case.
class EngineAllProvidersSortedBy1 : Comparator<MainAPI> {
    /**
     * Names equal after lowercasing return 0, e.g. "Abc" versus "abc".
     */
    override fun compare(a: MainAPI, b: MainAPI): Int =
        compareValues(a.name.lowercase(), b.name.lowercase())
}

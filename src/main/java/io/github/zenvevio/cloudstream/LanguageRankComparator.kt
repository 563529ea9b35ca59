package io.github.zenvevio.cloudstream

import kotlin.comparisons.compareValues
import org.json.JSONObject

// Orders images descending: UI language first, then English, then the rest.
class LanguageRankComparator : Comparator<JSONObject> {
    override fun compare(a: JSONObject, b: JSONObject): Int {
        // Arguments are swapped so higher ranks sort first, e.g. UI language before English.
        val rankOfB = when (b.optString("iso_639_1")) {
            Metadata.language.take(2) -> 2; "en" -> 1; else -> 0
        }
        val rankOfA = when (a.optString("iso_639_1")) {
            Metadata.language.take(2) -> 2; "en" -> 1; else -> 0
        }
        return compareValues(rankOfB, rankOfA)
    }
}

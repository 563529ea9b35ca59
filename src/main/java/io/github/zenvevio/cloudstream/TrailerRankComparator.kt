package io.github.zenvevio.cloudstream

import kotlin.comparisons.compareValues
import org.json.JSONObject

// Orders videos descending: trailers before other videos, official ones first within each group.
class TrailerRankComparator : Comparator<JSONObject> {
    override fun compare(a: JSONObject, b: JSONObject): Int {
        // Trailer adds 2 and official adds 1: official trailer 3, trailer 2, official other 1.
        fun JSONObject.s(): Int = (if (optString("type") == "Trailer") 2 else 0) +
                (if (optBoolean("official")) 1 else 0)
        return compareValues(b.s(), a.s())
    }
}

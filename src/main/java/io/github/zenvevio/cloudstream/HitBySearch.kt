/*
 * Searches through Metadata.searchTmdb by title and optional year, taking the kind from the
 * LoadResponse type.
 */
package io.github.zenvevio.cloudstream

import com.elvarex.cloudstream3.LoadResponse
import org.json.JSONObject

private suspend fun hitBySearch(title: String, year: Int?, r: LoadResponse): JSONObject? {
    return Metadata.searchTmdb(title, year, Metadata.kindOf(r.type))
}

/*
 * Applies a caller's LoadResponse block directly to this series response.
 */
package io.github.zenvevio.cloudstream

import com.elvarex.cloudstream3.LoadResponse
import com.elvarex.cloudstream3.TvSeriesLoadResponse

fun TvSeriesLoadResponse.fillTvSeriesLoadResponse(block: LoadResponse.() -> Unit) {
    block(this)
}

/*
 * Runs a caller's LoadResponse block directly on this movie response.
 */
package io.github.zenvevio.cloudstream

import com.elvarex.cloudstream3.LoadResponse
import com.elvarex.cloudstream3.MovieLoadResponse

fun MovieLoadResponse.fillMovieLoadResponse(block: LoadResponse.() -> Unit) {
    block(this)
}

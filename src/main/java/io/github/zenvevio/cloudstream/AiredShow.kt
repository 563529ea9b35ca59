/*
 * Fetches a TV record from TMDB by id through the shared tmdb helper.
 */
package io.github.zenvevio.cloudstream

internal fun Metadata.airedShow(tmdbId: Int) = tmdb("/tv/$tmdbId")

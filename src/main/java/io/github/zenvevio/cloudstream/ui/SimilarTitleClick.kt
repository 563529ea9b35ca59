/*
 * Turns a tap on a similar title into navigation. A positive TMDB id opens a Discover title page
 * built from the similar entry's fields. Any other id falls back to a name search on the Search
 * tab.
 */
package io.github.zenvevio.cloudstream.ui

import com.elvarex.cloudstream3.TvType
import io.github.zenvevio.cloudstream.Discover
import io.github.zenvevio.cloudstream.Metadata

internal class SimilarTitleClick(private val similar: Metadata.Similar) : () -> Unit {
    override fun invoke() {
            // For example, tmdbId 603 with tv false builds the id discover:movie:603 with type
            // Movie.
            if (similar.tmdbId > 0) {
                openTitle(
                    Discover.Title(
                        similar.title,
                        "discover:${if (similar.tv) "tv" else "movie"}:${similar.tmdbId}",
                        if (similar.tv) TvType.TvSeries else TvType.Movie,
                        similar.poster,
                        null,
                        similar.year,
                        null,
                    )
                )
            } else {
                // No TMDB match for this one - fall back to a name search.
                Nav.searchQuery = similar.title
                // The query and the submitted text both get the title before the tab switches.
                Nav.searchSubmitted = similar.title
                Nav.select(Tab.SEARCH)
            }
    }
}

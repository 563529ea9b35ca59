/*
 * Describes a kids-mode content filter as a data class that Jackson can deserialize; unknown JSON
 * fields are ignored and each property has a default, so an empty object yields six allowed types,
 * an age limit of 12 and twelve blocked words.
 */
package io.github.zenvevio.cloudstream

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.elvarex.cloudstream3.TvType

@JsonIgnoreProperties(ignoreUnknown = true)
data class KidsFilter(
    val extensions: Set<String> = emptySet(),
    val types: Set<String> = DEFAULT_TYPES,
    val maxAge: Int = 12,
    val blockedWords: List<String> = DEFAULT_WORDS,
) {
    companion object {
        /**
         * Stored as enum name strings, so types holds names rather than TvType values.
         */
        val DEFAULT_TYPES =
            setOf(
                    TvType.Cartoon,
                    TvType.Anime,
                    TvType.AnimeMovie,
                    TvType.Movie,
                    TvType.TvSeries,
                    TvType.Documentary,
                )
                .map { it.name }
                .toSet()
        val DEFAULT_WORDS =
            listOf(
                "horror",
                "erotic",
                "adult",
                "hentai",
                "ecchi",
                "18+",
                "xxx",
                "nsfw",
                "gore",
                "slasher",
                "porn",
                "sex",
            )
    }
}

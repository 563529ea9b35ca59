package io.github.zenvevio.cloudstream

import com.elvarex.cloudstream3.LoadResponse
import com.elvarex.cloudstream3.MainAPI
import com.elvarex.cloudstream3.SearchResponse
import com.elvarex.cloudstream3.TvType

object ContentFilter {
    /** The current profile's kids filter, or null when it isn't a kids profile. */
    private val filter: KidsFilter?
        get() = Profiles.current.takeIf { it.kids }?.filter

    /**
     * This is true only on a kids profile; other profiles skip every kids check.
     */
    val active: Boolean get() = filter != null

    /**
     * Whether adult-categorised content may show at all: a kids profile always blocks it, and
     * everyone else is governed by [Settings.showNsfw].
     */
    val nsfwAllowed: Boolean
        get() = !Profiles.isKids && Settings.showNsfw

    /** Mirrors [nsfwAllowed] into CloudStream's own provider setting; failures are ignored. */
    fun syncAdult() {
        runCatching { MainAPI.settingsForProvider.enableAdult = nsfwAllowed }
    }

    /**
     * Whether a provider may show. NSFW providers need [nsfwAllowed]; the kids allowlist is
     * matched on [MainAPI.name].
     */
    fun allows(api: MainAPI): Boolean {
        val adultContent = TvType.NSFW in api.supportedTypes
        if (adultContent && !nsfwAllowed) return false
        // Stremio addons skip the language and media-type filters.
        if (api !is StremioApi) {
            // Language filter (empty = off); a provider declaring no language is hidden.
            val langPicks = Settings.extensionLanguages
            // Picks are compared with the lowercased language, so langPicks must hold lowercase
            // codes.
            if (langPicks.isNotEmpty() && api.lang?.lowercase() !in langPicks) return false
            // Media-type filter (empty = all); NSFW providers pass it when NSFW is allowed.
            val typePicks = Settings.mediaTypes
            if (typePicks.isNotEmpty() && !(adultContent && nsfwAllowed)) {
                // Picks hold TvType enum names, and sharing any one type is enough to pass.
                if (api.supportedTypes.none { it.name in typePicks }) return false
            }
        }
        // The kids allowlist also applies to Stremio addons, after the other checks.
        val f = filter ?: return true
        return api.name in f.extensions
    }

    /** Whether a single search result may show. */
    fun allows(item: SearchResponse): Boolean {
        if (!nsfwAllowed && (item.type == TvType.NSFW || AdultTitles.explicit(item.name))) return false
        val f = filter ?: return true
        val type = item.type
        // A result with no type skips the type check but still faces the word check.
        if (type != null && type.name !in f.types) return false
        return !hasBlockedWord(f, item.name)
    }

    /**
     * Filters a row of results: drops the items that aren't allowed, and the whole row when at
     * least three of its items, and a fourth or more of them, are adult.
     */
    fun filter(items: List<SearchResponse>): List<SearchResponse> {
        if (!nsfwAllowed) {
            val count = items.count { it.type == TvType.NSFW || AdultTitles.explicit(it.name) }
            // Three adult items out of 12 hides the row (12 >= 12); three out of 13 keeps the row
            // and drops those three.
            if (count >= 3 && count * 4 >= items.size) return emptyList()
        }
        // Titles the user hid (details → Hide) stay out of Home, catalogs and search too.
        return items.filter { allows(it) && !Hidden.isHidden(it.url) }
    }

    /** Whether an opened result may show, checked with its full details: rating, tags and plot. */
    fun allows(response: LoadResponse): Boolean {
        if (!nsfwAllowed) {
            if (response.type == TvType.NSFW || AdultTitles.explicit(response.name)) return false
            // An adult tag from the provider also blocks the result.
            if ((response.tags ?: emptyList()).any { AdultTitles.adultTag(it) }) return false
        }
        val f = filter ?: return true
        // A kids profile rejects NSFW even when f.types lists it.
        if (response.type == TvType.NSFW) return false
        if (response.type.name !in f.types) return false
        // An unreadable rating doesn't block; only a parsed age above maxAge does.
        val ageLimited = response.contentRating?.let { ageOf(it) }?.let { it > f.maxAge } == true
        if (ageLimited) return false
        val haystack = listOf(response.name, response.tags?.joinToString(" ") ?: "", response.plot ?: "")
            .joinToString(" ")
        return !hasBlockedWord(f, haystack)
    }

    // Unicode-aware word match: letters and digits of any script count as word characters.
    private fun hasBlockedWord(f: KidsFilter, text: String): Boolean {
        val lower = text.lowercase()
        // Blank entries never match; each word is trimmed and lowercased like the text.
        return f.blockedWords.any { word ->
            word.isNotBlank() &&
                Regex("(^|[^\\p{L}\\p{N}])${Regex.escape(word.lowercase().trim())}($|[^\\p{L}\\p{N}])")
                    .containsMatchIn(lower)
        }
    }

    /** Reads a certificate ("PG-13", "TV-14", "R18+") as an age; null when it isn't one. 0 means
     * all ages. */
    fun ageOf(rating: String): Int? {
        // "tv_14" becomes "TV-14"; "pg 13" becomes "PG13", which the digit fallback reads as 13.
        val r = rating.uppercase().replace(" ", "").replace("_", "-")
        return when (r) {
            "G", "U", "TV-G", "TV-Y", "0", "0+", "ALL" -> 0
            "PG", "TV-PG" -> 8
            "PG-13" -> 13
            "TV-14" -> 14
            "R", "R18", "R18+", "NC-17", "TV-MA", "18", "18+", "X" -> 18
            "TV-Y7", "TV-Y7-FV" -> 7
            else -> Regex("(\\d{1,2})").find(r)?.groupValues?.get(1)?.toIntOrNull()
                ?.takeIf { it in 0..21 }
        }
    }
}

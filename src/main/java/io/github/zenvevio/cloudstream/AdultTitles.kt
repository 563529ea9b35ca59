/*
 * Classifies titles, tags and section names as adult using keyword regexes and a tag set; every
 * function is stateless and independent of the others. Latin keywords match only as whole words,
 * using Unicode-aware lookarounds, while non-Latin terms match anywhere. explicit needs one strong
 * hit or two distinct mild hits. romaji separately judges whether a title reads like romanized
 * Japanese.
 */
package io.github.zenvevio.cloudstream

/**
 * Conservative adult-title/content classifier.
 */
object AdultTitles {
    // Word boundaries that also work for non-ASCII letters and digits.
    private const val NOT_LETTER_OR_DIGIT_BEFORE = "(?<![\\p{L}\\p{N}])"
    /**
     * Any Unicode letter or digit counts as part of a word, so "milfé" does not match "milfs?".
     */
    private const val NOT_LETTER_OR_DIGIT_AFTER = "(?![\\p{L}\\p{N}])"

    // One strong word is enough.
    private val STRONG_RE = Regex(
        NOT_LETTER_OR_DIGIT_BEFORE +
        "(porn\\w*|hentai|milfs?|puss(y|ies)|fuck\\w*|blowjobs?|cumshots?|creampies?" +
        "|gangbangs?|bukkake|deepthroat\\w*|handjobs?|footjobs?|onlyfans|camgirls?|18 ?yo" +
        "|bdsm|dildos?|masturbat\\w*|squirt\\w*|boobs|titties|busty" +
        "|horny|sluts?|slutty|nsfw|uncensored|ecchi|erotica" +
        "|r-?18|jav|hentai\\w*|oppai|futanari|ahegao|lewd" +
        "|netorare|netori|ntr|bakunyuu?|kyonyuu?|hitozuma|inran|chikan|hamedori" +
        "|nakadashi|ryoujoku|choukyou|seieki|shasei|oyakodon|sennou|saimin|mesuochi" +
        "|onaho|ochinchin|paizuri)" +
        NOT_LETTER_OR_DIGIT_AFTER +
        // Non-Latin scripts are matched unanchored.
        "|(エロ|変態|成人向け|アダルト|無修正|成人|色情|情色|无码|無碼|성인|야동|19금)",
        RegexOption.IGNORE_CASE,
    )

    // Two mild hits (distinct words). Exact words only.
    private val MILD_RE = Regex(
        NOT_LETTER_OR_DIGIT_BEFORE +
        "(\\p{L}*x{3,}\\p{L}*|sex|sexy|naked|nude|teens?" +
        "|step-?(sis|sister|bro|brother|son|daughter|dad|mom|mother)s?" +
        "|teases?|teasing|stockings|lingerie|erotic\\w*|seduc\\w*|pleasure" +
        "|hardcore|lesbians?|compilation|stripper|strip" +
        "|affair|wife|wives|virgin|bed|massage|cheating|threesome|kinky|orgy|shower)" +
        NOT_LETTER_OR_DIGIT_AFTER,
        RegexOption.IGNORE_CASE,
    )

    /**
     * A word matches only if it splits fully into consonant-plus-vowel syllables or a lone n:
     * "hitozuma" matches as hi-to-zu-ma, but "sex" fails on x.
     */
    private val ROMAJI_WORD_RE =
        Regex("^((ky|gy|sh|ch|ts|ny|hy|my|ry|by|py|j|[kgsztdnhbpmyrw])?[aiueo]|n)+$")

    fun romaji(title: String?): Boolean {
        // Non-letters become spaces, so "Ore no 2" yields ["ore","no"]; one-letter words and empty
        // pieces from repeated spaces are dropped.
        val words = (title ?: "").lowercase().replace("[^a-z ]".toRegex(), " ").split(' ').filter { it.length >= 2 }
        if (words.isEmpty()) return false
        val vowelLike = words.count { it.matches(ROMAJI_WORD_RE) }
        // Integer form of a 60% share: 3 of 5 gives 30 >= 30. At least one matching word of four
        // or more letters is also needed, so short words like "no" alone do not qualify.
        return vowelLike * 10 >= words.size * 6 &&
            words.any { it.length >= 4 && it.matches(ROMAJI_WORD_RE) }
    }

    /** ≥1 strong word or ≥2 distinct mild words ⇒ adult. */
    fun explicit(title: String?): Boolean {
        if (title.isNullOrBlank()) return false
        if (STRONG_RE.containsMatchIn(title)) return true
        // Hits are lowercased and made distinct, so "Sex sex" counts once while "Naked Massage"
        // counts twice.
        return MILD_RE.findAll(title).map { it.value.lowercase() }.distinct().count() >= 2
    }

    private val TAGS = setOf(
        "hentai", "xxx", "porn", "adult", "adults", "erotica", "erotic",
        "18+", "nsfw", "r18", "r-18", "r18+", "jav", "ecchi", "uncensored",
        "smut", "adult anime", "adult content", "18+ only", "mature", "hanime",
    )

    /**
     * Exact set lookup: "Hentai " matches, "hentai anime" does not.
     */
    fun adultTag(tag: String): Boolean = tag.trim().lowercase() in TAGS

    private val SECTION_RE = Regex(
        NOT_LETTER_OR_DIGIT_BEFORE +
        "(hentai|adult|adults|18\\+|r-?18|nsfw|erotic\\w*|xxx|porn\\w*|uncensored|ecchi|jav|hanime|after dark)" +
        NOT_LETTER_OR_DIGIT_AFTER +
        "|18\\+", RegexOption.IGNORE_CASE,
    )

    /** Section name containing an adult keyword ⇒ adult. */
    fun adultSection(name: String?): Boolean =
        !name.isNullOrBlank() && SECTION_RE.containsMatchIn(name)
}

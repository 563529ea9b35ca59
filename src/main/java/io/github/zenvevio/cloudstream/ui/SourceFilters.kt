package io.github.zenvevio.cloudstream.ui

/** Finds the languages, qualities and other labels hidden in a source's name. */
object SourceFilters {

    /** Language name -> words that mean it (lowercase). Order is the chip order. */
    private val LANGUAGES = linkedMapOf(
        "Hindi" to listOf("hindi", "hin"),
        "English" to listOf("english", "eng"),
        "Tamil" to listOf("tamil", "tam"),
        "Telugu" to listOf("telugu", "tel"),
        "Malayalam" to listOf("malayalam", "mal"),
        "Kannada" to listOf("kannada", "kan"),
        "Bengali" to listOf("bengali", "bangla", "ben"),
        "Urdu" to listOf("urdu"),
        "Punjabi" to listOf("punjabi"),
        "Marathi" to listOf("marathi"),
        "Gujarati" to listOf("gujarati"),
        "Japanese" to listOf("japanese", "jpn", "jap"),
        "Korean" to listOf("korean", "kor"),
        "Chinese" to listOf("chinese", "mandarin", "cantonese"),
        "Spanish" to listOf("spanish", "español", "latino", "spa"),
        "French" to listOf("french", "français", "fre", "fra"),
        "German" to listOf("german", "deutsch", "ger", "deu"),
        "Italian" to listOf("italian", "ita"),
        "Portuguese" to listOf("portuguese", "português", "por"),
        "Arabic" to listOf("arabic", "ara"),
        "Turkish" to listOf("turkish", "tur"),
        "Russian" to listOf("russian", "rus"),
        "Indonesian" to listOf("indonesian"),
        "Thai" to listOf("thai"),
        "Vietnamese" to listOf("vietnamese"),
        "Polish" to listOf("polish", "polski"),
    )

    /**
     * Runs of letters or digits in any script, so "español" stays one word and dots, dashes and
     * brackets split. For example, "Hindi.Eng-1080p" gives hindi, eng, 1080p.
     */
    private val wordsOf = Regex("[\\p{L}\\p{N}]+")
    private val qualityInName = Regex("(?i)\\b(4k|2160p|1440p|1080p|720p|576p|480p|360p)\\b")

    /**
     * Language, audio and quality labels read out of a source's name and quality.
     */
    fun tags(name: String, quality: Int): List<String> {
        // Whole words only, so "tel" matches "tel" but not the "tel" inside "hotel".
        val words = wordsOf.findAll(name.lowercase()).map { it.value }.toSet()
        val found = mutableListOf<String>()
        LANGUAGES.forEach { (label, words0) ->
            if (words0.any { it in words }) found += label
        }
        if ("dual" in words) found += "Dual audio"
        if ("multi" in words) found += "Multi audio"
        quality(name, quality)?.let { found += it }
        return found
    }

    /** A tidy quality label, preferring the source's own number and falling back to the name. */
    fun quality(name: String, quality: Int): String? = when {
        // Anything 2160 or above, such as 4320, is shown as "4K". Zero or below means unknown and
        // falls back to the name.
        quality >= 2160 -> "4K"
        quality > 0 -> "${quality}p"
        else -> qualityInName.find(name)?.value?.lowercase()?.let { if (it == "4k" || it == "2160p") "4K" else it }
    }

    /** Does a source match whatever the user has typed? Matches every word, any order. */
    fun matches(text: String, query: String): Boolean {
        // Splits on spaces only and matches substrings, so "eng" matches "english". An empty query
        // matches every source.
        val words = query.lowercase().split(' ').filter { it.isNotBlank() }
        val t = text.lowercase()
        return words.all { it in t }
    }

    /**
     * The chips worth showing: only labels that actually occur, most common first.
     * Qualities come last, in resolution order.
     */
    fun chips(all: List<List<String>>): List<String> {
        val counts = all.flatten().groupingBy { it }.eachCount()
        val quality = listOf("4K", "1440p", "1080p", "720p", "576p", "480p", "360p")
        val (qualities, rest) = counts.keys.partition { it in quality }
        // A quality outside this list, such as "540p" from the number, is ranked with the other
        // labels by count.
        return rest.sortedByDescending { counts[it] } + qualities.sortedBy { quality.indexOf(it) }
    }
}

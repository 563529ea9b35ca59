/*
 * Sets an extractor link's quality from the first resolution tag or "4k" found in its title.
 */
package io.github.zenvevio.cloudstream

import com.elvarex.cloudstream3.utils.ExtractorLink
import com.elvarex.cloudstream3.utils.getQualityFromName

fun ExtractorLink.applyTitleQuality(title: String) {
    // "4k" in a title is treated as 2160p
    val res = Regex("(2160|1440|1080|720|480|360)p|4k", RegexOption.IGNORE_CASE).find(title)?.value?.let {
        // The comparison ignores case, so "4K" maps too.
        if (it.equals("4k", true)) "2160p" else it
    }
    quality = getQualityFromName(res)
}

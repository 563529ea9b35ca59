/*
 * Copies the given headers onto an extractor link, sets its referer from any Referer header, and
 * derives its quality from the title.
 */
package io.github.zenvevio.cloudstream

import com.elvarex.cloudstream3.utils.ExtractorLink
import com.elvarex.cloudstream3.utils.getQualityFromName

fun ExtractorLink.applyHeadersAndQuality(headers: Map<String, String>, title: String) {
    this.headers = headers
    headers.entries.firstOrNull { it.key.equals("Referer", true) }?.let { referer = it.value }
    // Only the first match counts; with none, res stays null.
    val res = Regex("(2160|1440|1080|720|480|360)p", RegexOption.IGNORE_CASE).find(title)?.value
    quality = getQualityFromName(res)
}

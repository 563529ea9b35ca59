/*
 * Maps a list index to the content type of that link.
 */
package io.github.zenvevio.cloudstream.ui

import com.elvarex.cloudstream3.utils.ExtractorLink

private fun LinkItemContentType(
    items: List<ExtractorLink>,
    contentType: (ExtractorLink) -> Any?
): (Int) -> Any? = { i -> contentType(items[i]) }

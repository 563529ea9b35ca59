/*
 * Turns a per-link key function into an index lookup over items.
 */
package io.github.zenvevio.cloudstream.ui

import com.elvarex.cloudstream3.utils.ExtractorLink

private fun LinkItemKey(
    items: List<ExtractorLink>,
    key: (ExtractorLink) -> Any?
): (Int) -> Any? = { i -> key(items[i]) }

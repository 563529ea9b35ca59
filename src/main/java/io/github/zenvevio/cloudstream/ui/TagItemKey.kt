/*
 * Turns a per-tag key function into an index lookup over items.
 */
package io.github.zenvevio.cloudstream.ui

private fun TagItemKey(
    items: List<String>,
    key: (String) -> Any?
): (Int) -> Any? = { i -> key(items[i]) }

/*
 * Adapts an item key function to an index-based lookup over items.
 */
package io.github.zenvevio.cloudstream.ui

class SearchScopeItemKey(private val key: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? =
        key(items[index])
}

/*
 * Turns an item key function into an index-based one through items[index].
 */
package io.github.zenvevio.cloudstream.ui

private class LazyItemKey(private val key: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}

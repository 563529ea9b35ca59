/*
 * Maps a lazy list index to its item's key through the supplied function.
 */
package io.github.zenvevio.cloudstream.ui

private class ItemKeyLookup<T>(private val key: (T) -> Any, private val items: List<T>) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}

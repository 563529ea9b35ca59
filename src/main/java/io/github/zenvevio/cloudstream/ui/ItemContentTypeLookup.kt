/*
 * Maps a lazy list index to its item's content type through the supplied function.
 */
package io.github.zenvevio.cloudstream.ui

private class ItemContentTypeLookup<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}

/*
 * Index-to-content-type lambda that applies contentType to the item at that index.
 */
package io.github.zenvevio.cloudstream.ui

private class LazyItemContentType(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}

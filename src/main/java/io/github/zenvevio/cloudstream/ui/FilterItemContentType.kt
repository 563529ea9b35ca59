/*
 * Index-based content type for the filter list, computed by contentType from items[index].
 */
package io.github.zenvevio.cloudstream.ui

private class FilterItemContentType(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}

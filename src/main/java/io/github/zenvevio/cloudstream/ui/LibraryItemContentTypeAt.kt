/*
 * Turns a per-item content-type function into a lookup by list index.
 */
package io.github.zenvevio.cloudstream.ui

class LibraryItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}

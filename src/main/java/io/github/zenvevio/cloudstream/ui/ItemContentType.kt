/*
 * Adapts a per-item content-type function to the index-based form lazy lists take.
 */
package io.github.zenvevio.cloudstream.ui

class ItemContentType<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}

/*
 * Content-type lookup by index that passes items[index] to contentType; an index outside items
 * throws.
 */
package io.github.zenvevio.cloudstream.ui

internal class OtherExtensionsItemContentType(
    private val contentType: (String) -> Any?,
    private val items: List<String>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}

/*
 * Looks up items[index] and returns contentType for that tag; an index outside items throws.
 */
package io.github.zenvevio.cloudstream.ui

internal class SourcesPanelItemContentType(
    private val contentType: (String) -> Any?,
    private val items: List<String>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}

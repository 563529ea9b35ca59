package io.github.zenvevio.cloudstream.ui

/**
 * Returns the [contentType] of the item at the given index.
 */
private class ContentTypeAtIndex(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    /**
     * The index must be below items.size, or this throws.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}

package io.github.zenvevio.cloudstream.ui

/** Per-item content type, read off [items]. */
internal class ItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * Throws when [index] is outside [items]; [contentType] receives the item.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}

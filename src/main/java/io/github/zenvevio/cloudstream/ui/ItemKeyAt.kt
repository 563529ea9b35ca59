package io.github.zenvevio.cloudstream.ui

/** Per-item key, read off [items]. */
internal class ItemKeyAt(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * Throws when [index] is outside [items]; [key] receives the item itself.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}

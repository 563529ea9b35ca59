package io.github.zenvevio.cloudstream.ui

/**
 * Returns the [key] of the item at the given index.
 */
private class KeyAtIndex(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    /**
     * Lazy lists reject duplicate keys, so key must give each item a unique value.
     */
    override fun invoke(index: Int): Any = key(items[index])
}

/*
 * Adapts a key function over tags into one looked up by index into items.
 */
package io.github.zenvevio.cloudstream.ui

internal class SourcesPanelItemKey(
    private val key: (String) -> String?,
    private val items: List<String>,
) : (Int) -> String? {
    override fun invoke(index: Int): String? = key(items[index])
}

/*
 * Turns a key function over strings into one looked up by index into items.
 */
package io.github.zenvevio.cloudstream.ui

internal class OtherExtensionsItemKey(
    private val key: (String) -> Any?,
    private val items: List<String>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}

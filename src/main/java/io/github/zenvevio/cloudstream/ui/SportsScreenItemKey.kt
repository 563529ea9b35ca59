/*
 * Turns a per-item key function into an index lookup by applying key to items[index].
 */
package io.github.zenvevio.cloudstream.ui

internal class SportsScreenItemKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return key(items[index])
    }
}

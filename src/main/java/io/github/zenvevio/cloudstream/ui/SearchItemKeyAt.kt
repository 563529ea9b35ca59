/*
 * Gives the key for a list position; out-of-range indexes throw.
 */
package io.github.zenvevio.cloudstream.ui

class SearchItemKeyAt(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}

/*
 * Index-based key for the match list, applying key to items[index].
 */
package io.github.zenvevio.cloudstream.ui

private class MatchItemKey(private val key: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}

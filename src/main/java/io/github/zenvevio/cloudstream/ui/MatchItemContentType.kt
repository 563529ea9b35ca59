/*
 * Index-based content type for the match list, from contentType applied to items[index].
 */
package io.github.zenvevio.cloudstream.ui

private class MatchItemContentType(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}

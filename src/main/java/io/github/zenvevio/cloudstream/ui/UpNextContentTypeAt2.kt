/*
 * Turns an index, given as any Number, into the content type of the item there.
 */
package io.github.zenvevio.cloudstream.ui

@Suppress("FunctionName")
internal class UpNextContentTypeAt2(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? = invoke((p1 as Number).toInt())
    fun invoke(index: Int): Any? = contentType(items[index])
}

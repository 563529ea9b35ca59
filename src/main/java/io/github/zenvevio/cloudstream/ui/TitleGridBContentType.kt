/*
 * Maps an index to the content type of the item at that position.
 */
package io.github.zenvevio.cloudstream.ui

class TitleGridBContentType(
    private val contentType: Function1<Any?, Any?>,
    private val items: List<Any?>
) : Function1<Int, Any?>, Any() {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}

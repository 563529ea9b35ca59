/*
 * Turns a per-item content type function into an index lookup over the items list.
 */
package io.github.zenvevio.cloudstream.ui

class TitleGridAContentType(
    private val contentType: Function1<Any?, Any?>,
    private val items: List<Any?>
) : Function1<Int, Any?>, Any() {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}

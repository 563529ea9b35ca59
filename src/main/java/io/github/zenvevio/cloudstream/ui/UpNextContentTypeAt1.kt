package io.github.zenvevio.cloudstream.ui

/** Maps an item index to the content type of the item at that index. */
@Suppress("FunctionName")
internal class UpNextContentTypeAt1(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Any?) -> Any? {
    /**
     * A non-Number argument throws ClassCastException; 2.9 becomes index 2 through toInt.
     */
    override fun invoke(p1: Any?): Any? = invoke((p1 as Number).toInt())
    fun invoke(index: Int): Any? = contentType(items[index])
}

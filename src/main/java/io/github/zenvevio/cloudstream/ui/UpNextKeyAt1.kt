package io.github.zenvevio.cloudstream.ui

/** Maps an item index to the key of the item at that index. */
@Suppress("FunctionName")
internal class UpNextKeyAt1(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Any?) -> Any? {
    /**
     * A non-Number argument throws ClassCastException; a fractional value truncates toward zero.
     */
    override fun invoke(p1: Any?): Any? = invoke((p1 as Number).toInt())
    fun invoke(index: Int): Any? = key(items[index])
}

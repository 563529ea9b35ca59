/*
 * Maps an index to the key of the item at that position.
 */
package io.github.zenvevio.cloudstream.ui

class TitleGridBKey(private val key: Function1<Any?, Any>, private val items: List<Any?>) :
    Function1<Int, Any>, Any() {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}

/*
 * Turns an item key function into an index lookup over the items list.
 */
package io.github.zenvevio.cloudstream.ui

class TitleGridAKey(private val key: Function1<Any?, Any>, private val items: List<Any?>) :
    Function1<Int, Any>, Any() {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}

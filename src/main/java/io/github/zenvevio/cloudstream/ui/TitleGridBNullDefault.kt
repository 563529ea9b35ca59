/*
 * Yields null for every item it is called with.
 */
package io.github.zenvevio.cloudstream.ui

object TitleGridBNullDefault : Function1<Any?, Void?>, Any() {
    override fun invoke(item: Any?): Void? {
        return null
    }
}

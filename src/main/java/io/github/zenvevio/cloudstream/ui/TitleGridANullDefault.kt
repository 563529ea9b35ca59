/*
 * Returns null for any item, whatever argument it is given.
 */
package io.github.zenvevio.cloudstream.ui

object TitleGridANullDefault : Function1<Any?, Void?>, Any() {
    override fun invoke(item: Any?): Void? {
        return null
    }
}

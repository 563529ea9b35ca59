/*
 * Key function that returns null for every item, whatever it is given.
 */
package io.github.zenvevio.cloudstream.ui

internal object OtherExtensionsNullKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}

/*
 * Item key function that returns null for every item it is given.
 */
package io.github.zenvevio.cloudstream.ui

private object NullItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}

/*
 * Match-list item key function that returns null for any item.
 */
package io.github.zenvevio.cloudstream.ui

private object NullMatchItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}

/*
 * Item key function for the filter list that returns null for every item.
 */
package io.github.zenvevio.cloudstream.ui

private object NullFilterItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}

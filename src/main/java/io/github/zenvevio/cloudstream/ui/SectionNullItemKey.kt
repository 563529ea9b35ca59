/*
 * Section-list item key function that returns null for every item.
 */
package io.github.zenvevio.cloudstream.ui

private object SectionNullItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}

/*
 * Ignores its argument and yields null for every item it is given.
 */
package io.github.zenvevio.cloudstream.ui

/** Returns null so Compose identifies items by index (its default). */
object NullItemKey : (Any?) -> Any? {
    override fun invoke(_item: Any?) = null
}

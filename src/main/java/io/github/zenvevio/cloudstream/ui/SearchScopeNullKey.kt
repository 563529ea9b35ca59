/*
 * A key function that ignores its item and always returns null.
 */
package io.github.zenvevio.cloudstream.ui

object SearchScopeNullKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}

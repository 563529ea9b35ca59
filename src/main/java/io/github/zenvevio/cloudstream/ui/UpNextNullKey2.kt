/*
 * A function that ignores its argument and always returns null.
 */
package io.github.zenvevio.cloudstream.ui

internal object UpNextNullKey2 : (Any?) -> Nothing? {
    override fun invoke(p1: Any?): Nothing? = null
}

/*
 * Returns the key string at a list index; out-of-range indices throw.
 */
package io.github.zenvevio.cloudstream.ui

class UniqueItemKey1(
    private val keys: List<String>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = keys[index]
}

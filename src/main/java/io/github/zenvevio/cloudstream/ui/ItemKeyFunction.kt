/*
 * Applies the key lambda to items[index]. An out-of-range index throws from the list lookup.
 */
package io.github.zenvevio.cloudstream.ui

/** Index → the caller-supplied key for that item. */
class ItemKeyFunction(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int) = key(items[index])
}

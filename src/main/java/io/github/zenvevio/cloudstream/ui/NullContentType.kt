/*
 * Content-type function that returns null for every item, so all items share one type.
 */
package io.github.zenvevio.cloudstream.ui

private object NullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}

/*
 * Applies the contentType lambda to items[index] and returns a null result unchanged. An
 * out-of-range index throws.
 */
package io.github.zenvevio.cloudstream.ui

/** Index → the caller-supplied content-type class, used by Compose to recycle item slots. */
class ItemContentTypeFunction(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}

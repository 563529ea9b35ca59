/*
 * Maps every item to null, so no item has a content type.
 */
package io.github.zenvevio.cloudstream.ui

/** Default content type of a lazy list item: none for any item. */
internal object DownloadsTabNoKey : (Any?) -> Void? {
    override fun invoke(it: Any?): Void? = null
}

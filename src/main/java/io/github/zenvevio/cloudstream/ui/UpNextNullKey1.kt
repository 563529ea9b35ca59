package io.github.zenvevio.cloudstream.ui

// Default content type of a lazy list item: none
internal object UpNextNullKey1 : (Any?) -> Nothing? {
    /**
     * Ignores its argument, so every item gets the same null result.
     */
    override fun invoke(p1: Any?): Nothing? = null
}

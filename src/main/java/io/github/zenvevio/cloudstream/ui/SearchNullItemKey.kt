package io.github.zenvevio.cloudstream.ui

/** Returns null for every item. */
object SearchNullItemKey : (Any?) -> Nothing? {
    /**
     * The return type Nothing? means null is the only value this can return.
     */
    override fun invoke(v: Any?): Nothing? = null
}

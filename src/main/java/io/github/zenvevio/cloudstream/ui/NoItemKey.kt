package io.github.zenvevio.cloudstream.ui

/** Key function that gives every item a null key. */
internal object NoItemKey : (Any?) -> Any? {
    /**
     * Ignores [value]: every item, null or not, gets null.
     */
    override fun invoke(value: Any?): Any? = null
}

/*
 * Shared function object that returns null for every item passed in.
 */
package io.github.zenvevio.cloudstream.ui

internal object NullKeyFunction : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}

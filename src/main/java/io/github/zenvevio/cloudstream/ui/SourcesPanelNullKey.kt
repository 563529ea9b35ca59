/*
 * Tag key function that returns null for every tag, whatever its value.
 */
package io.github.zenvevio.cloudstream.ui

internal object SourcesPanelNullKey : (String) -> String? {
    override fun invoke(tag: String): String? = null
}

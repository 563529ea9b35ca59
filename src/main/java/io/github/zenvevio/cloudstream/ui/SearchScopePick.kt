/*
 * A click handler that passes the stored scope name to onPick.
 */
package io.github.zenvevio.cloudstream.ui

internal class SearchScopePick(
    private val onPick: (String) -> Unit,
    private val name: String,
) : () -> Unit {
    override fun invoke() {
        onPick(name)
    }
}

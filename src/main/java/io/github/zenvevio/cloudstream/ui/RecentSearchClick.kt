/*
 * Click callback that passes the captured recent query to onSearch.
 */
package io.github.zenvevio.cloudstream.ui

internal class RecentSearchClick(
    private val onSearch: (String) -> Unit,
    private val q: String,
) : () -> Unit {
    override fun invoke() {
        onSearch(q)
    }
}

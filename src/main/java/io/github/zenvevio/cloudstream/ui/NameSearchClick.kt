/*
 * Wraps a name in a click callback that passes it to Nav.search.
 */
package io.github.zenvevio.cloudstream.ui

// Searches for a bare name.
internal class NameSearchClick(private val name: String) : () -> Unit {
    override fun invoke() {
            Nav.search(name)
    }
}

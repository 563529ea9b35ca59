package io.github.zenvevio.cloudstream.ui

/** Starts a search for a name. */
private class SearchByName(private val name: String) : () -> Unit {
    override fun invoke() {
        // The name is passed as given, with no trimming or empty check.
        Nav.search(name)
    }
}

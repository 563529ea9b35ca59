package io.github.zenvevio.cloudstream.ui

import io.github.zenvevio.cloudstream.RepositoryData

/**
 * Opening a repository's detail screen when its row is tapped.
 */
internal class OpenRepositoryAction(
    private val repo: RepositoryData,
) : () -> Unit {
    override fun invoke() {
        // The url and the name are passed together into the screen route.
        Nav.open(Screen.Repository(repo.url, repo.name))
    }
}

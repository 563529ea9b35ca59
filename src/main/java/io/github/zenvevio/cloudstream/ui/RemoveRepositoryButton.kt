/*
 * Draws a delete icon for one repository. Tapping it removes the repository by URL, refreshes the
 * caller's list state from the manager and bumps the plugin version.
 */
package io.github.zenvevio.cloudstream.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import io.github.zenvevio.cloudstream.PluginManager
import io.github.zenvevio.cloudstream.RepositoryData
import io.github.zenvevio.cloudstream.RepositoryManager

@Composable
internal fun RemoveRepositoryButton(
    repo: RepositoryData,
    repos: MutableState<List<RepositoryData>>,
) {
    IconAction(Icons.Filled.Delete, "Remove") {
        RepositoryManager.removeRepository(repo.url)
        // Read only after removeRepository returns.
        repos.value = RepositoryManager.repositories
        PluginManager.bumpVersion()
    }
}

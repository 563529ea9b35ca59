/*
 * Renders one row of a lazy list of repositories, acting as the item-content function that
 * receives the item scope, the index, the composer and the change bits. It takes the repository at
 * the index from items and shows its name, a subtitle and an icon, along with a delete action.
 * Deleting goes through Confirm.ask. The removal step then deletes the repository by URL,
 * refreshes the shared repos state from RepositoryManager and bumps the plugin version, in that
 * order.
 */
package io.github.zenvevio.cloudstream.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.remember
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import io.github.zenvevio.cloudstream.PluginManager
import io.github.zenvevio.cloudstream.RepositoryData
import io.github.zenvevio.cloudstream.RepositoryManager

class RepositoryItem(private val items: List<RepositoryData>, private val repos: MutableState<List<RepositoryData>>) :
    Function4<LazyItemScope, Int, Composer, Int, Unit> {

    override fun invoke(
        it: LazyItemScope, i: Int, composer: Composer, other: Int
    ) {
        // Change flags for the item scope and the index
        val flags = if ((other and 0x6) == 0) other or (if (composer.changed(it)) 0x4 else 0x2) else other
        val mask = if ((other and 0x30) == 0) flags or (if (composer.changed(i)) 0x20 else 0x10) else flags
        // The body runs unless the masked bits equal 0x92. For example, an other of 0 with neither
        // argument changed gives a mask of 0x12, which differs from 0x92, so the row still
        // composes.
        if (composer.shouldExecute((mask and 0x93) != 0x92, mask and 0x1)) {
            if (isTraceInProgress())
                traceEventStart(
                    0x1a15c712,
                    mask,
                    -0x1,
                    "io.github.zenvevio.cloudstream.ui.uniqueItems.<anonymous> (Components.kt:710)"
                )

            // i must be a valid index into items, or this throws.
            val repo = items[i]
            val repoName = repo.name
            // A repository with no description shows its URL as the subtitle instead.
            val repoSubtitle = repo.description ?: repo.url
            val repoIconUrl = repo.iconUrl
            // Because it is keyed on repo, the click handler is rebuilt only when this row gets a
            // different repository.
            val rowClick = remember(repo) { repositoryClick(repo) }
            ListRow(
                title = repoName,
                subtitle = repoSubtitle,
                iconUrl = repoIconUrl,
                onClick = rowClick,
                actions = {
                    IconAction(
                        icon = Icons.Filled.Delete,
                        contentDescription = "Remove",
                        onClick = remember(repo) {
                            {
                                Confirm.ask(
                                    title = "Remove ${repo.name}?",
                                    message = "The repository is removed from your list. " +
                                            "Extensions you installed from it stay.",
                                    confirmText = "Remove",
                                ) {
                                    RepositoryManager.removeRepository(repo.url)
                                    // Reading the repositories after the removal and assigning
                                    // them to the shared state lets every reader of repos see the
                                    // list without this entry.
                                    repos.value = RepositoryManager.repositories
                                    PluginManager.bumpVersion()
                                }
                            }
                        },
                    )
                })
            if (isTraceInProgress()) traceEventEnd()
        } else
            composer.skipToGroupEnd()
    }
}

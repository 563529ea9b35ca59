/*
 * Adds the typed repository on the IO dispatcher, then back on the caller's context clears the
 * busy flag and either refreshes the list and opens the repository screen or toasts the error.
 */
package io.github.zenvevio.cloudstream.ui

import androidx.compose.runtime.MutableState
import io.github.zenvevio.cloudstream.App
import io.github.zenvevio.cloudstream.RepositoryData
import io.github.zenvevio.cloudstream.RepositoryManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class AddRepositoryAction(
    private val input: String,
    private val busy: MutableState<Boolean>,
    private val repos: MutableState<List<RepositoryData>>,
) {
    suspend operator fun invoke() {
        // runCatching captures any throw, so busy is reset on failure too.
        val result = withContext(Dispatchers.IO) { runCatching { RepositoryManager.addRepository(input) } }
        busy.value = false
        result.onSuccess { data ->
            repos.value = RepositoryManager.repositories
            Nav.open(Screen.Repository(data.url, data.name))
        }
        result.exceptionOrNull()?.let { e -> App.toast(e.message ?: "Not a repository") }
    }
}

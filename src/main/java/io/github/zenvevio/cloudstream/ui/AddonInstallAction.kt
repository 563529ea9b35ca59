/*
 * Installs a Stremio add-on from the URL in urlState as a callable suspend function: the install
 * runs on the IO dispatcher, then busyState is cleared and the outcome is reported by toast.
 */
package io.github.zenvevio.cloudstream.ui

import androidx.compose.runtime.MutableState
import io.github.zenvevio.cloudstream.App
import io.github.zenvevio.cloudstream.StremioAddons
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class AddonInstallAction(
    private val urlState: MutableState<String>,
    private val busyState: MutableState<Boolean>,
    private val versionState: MutableState<Int>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val result = withContext(Dispatchers.IO) {
            runCatching { StremioAddons.install(urlState.value) }
        }
        // Cleared before branching, so the busy flag also drops when the install fails.
        busyState.value = false
        result.onSuccess {
            App.toast("Installed ${it.manifest.name}")
            urlState.value = ""
            versionState.value++
        }.onFailure { App.toast(it.message ?: "Not a Stremio add-on") }
    }
}

package io.github.zenvevio.cloudstream.ui

import android.content.Context
import android.net.Uri
import io.github.zenvevio.cloudstream.LoadedPlugin
import io.github.zenvevio.cloudstream.PluginManager

/**
 * Sideload a .cs3 from a picked content URI. Bypasses RepositoryData (no remote download URL involved).
 */
internal suspend fun sideloadPlugin(context: Context, uri: Uri, name: String): Result<LoadedPlugin> = runCatching {
    // A null stream throws inside runCatching, so it becomes a failed Result.
    val stream = context.contentResolver.openInputStream(uri)!!
    // use closes the stream even when sideload fails.
    stream.use { PluginManager.sideload(name, it).getOrThrow() }
}

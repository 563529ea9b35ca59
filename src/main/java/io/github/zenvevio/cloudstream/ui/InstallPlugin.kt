package io.github.zenvevio.cloudstream.ui

import android.content.Context
import android.net.Uri
import io.github.zenvevio.cloudstream.App
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * A last segment "primary:Download/foo" becomes "foo.cs3"; a null segment gives "local.cs3"; "notes.txt" stays as it
 * is, so sideload refuses it.
 */
internal suspend fun installPlugin(uri: Uri, context: Context) {
    // File name taken from the URI's last segment, without any "dir:" prefix; one without an extension gets .cs3
    val name = uri.lastPathSegment
        ?.substringAfterLast('/')
        ?.substringAfterLast(':')
        ?.let { if ('.' in it) it else "$it.cs3" }
        ?: "local.cs3"
    // Reading and loading the file happen on the IO dispatcher, off the caller's thread.
    val result = withContext(Dispatchers.IO) { sideloadPlugin(context, uri, name) }
    App.toast(
        result.fold(
            onSuccess = { "Installed ${it.manifest.name ?: name}" },
            onFailure = { "Couldn't install: ${it.message}" },
        )
    )
}

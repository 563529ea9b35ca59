package io.github.zenvevio.cloudstream.ui

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import io.github.zenvevio.cloudstream.App
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** An M3U file was picked: import it as a playlist (named from the filename if the
 *  name is left blank), then clear the form and bump the version. */
internal suspend fun pickLiveTvFile(
    context: Context,
    uri: Uri,
    name: MutableState<String>,
    epg: MutableState<String>,
    busy: MutableState<Boolean>,
    version: MutableIntState,
) {
    // The file copy runs on the IO dispatcher, off the caller's thread.
    val result = withContext(Dispatchers.IO) { importLiveTvPlaylist(context, uri, name, epg) }
    // Cleared whether the import succeeded or failed.
    busy.value = false
    result.onSuccess { (source, count) ->
        App.toast("${source.name}: $count channels")
        // Only a success clears the fields, so a failed import keeps what was typed.
        name.value = ""
        epg.value = ""
        version.intValue++
    }.onFailure { App.toast(it.message ?: "Couldn't read that playlist file") }
}

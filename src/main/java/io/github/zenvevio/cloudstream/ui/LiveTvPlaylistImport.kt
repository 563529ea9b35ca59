/*
 * Copies a picked M3U document into app storage and registers it as a live TV source. It takes a
 * name from the document, copies the stream into a private folder, then hands the file URI to
 * LiveTv.add. Any exception in these steps becomes a failed Result rather than being thrown.
 */
package io.github.zenvevio.cloudstream.ui

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import androidx.compose.runtime.MutableState
import io.github.zenvevio.cloudstream.LiveTv
import java.io.File
import kotlin.Pair
import kotlin.Result

internal suspend fun importLiveTvPlaylist(
    context: Context,
    uri: Uri,
    name: MutableState<String>,
    epg: MutableState<String>,
): Result<Pair<LiveTv.Source, Int>> = runCatching {
    // Only DISPLAY_NAME is requested, so it is column 0. With no row, it falls back to the URI's
    // last segment, then "playlist.m3u".
    val displayName = context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
        ?.use { cursor -> if (cursor.moveToFirst()) cursor.getString(0) else null }
        ?: (uri.lastPathSegment?.substringAfterLast('/') ?: "playlist.m3u")
    // The extension is dropped and other characters become underscores, so "My List (2).m3u"
    // becomes "My List _2_".
    val safeName = displayName.substringBeforeLast('.')
        .replace(Regex("[^A-Za-z0-9 ._-]"), "_")
        .ifBlank { "playlist" }
    val dir = File(context.filesDir, "livetv-files").apply { mkdirs() }
    // The copy is named after the picked document, so picking it again replaces it, while another
    // file with the same name gets its own copy.
    val file = File(dir, "$safeName-${Integer.toHexString(uri.toString().hashCode())}.m3u")
    // A null stream makes the !! throw, and runCatching returns that as a failure.
    context.contentResolver.openInputStream(uri)!!.use { input ->
        file.outputStream().use { output -> input.copyTo(output) }
    }
    // A blank name field falls back to the cleaned filename.
    LiveTv.add(LiveTv.Kind.M3U, file.toURI().toString(), name.value.ifBlank { safeName }, epg.value)
}

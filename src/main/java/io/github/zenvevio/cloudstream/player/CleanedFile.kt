/*
 * Turns a subtitle from a local path, a file URI or an HTTP URL into a cleaned copy stored in the
 * app cache. The bytes are decoded, cleaned with the given style and written with an extension
 * that matches the output.
 */
package io.github.zenvevio.cloudstream.player

import android.net.Uri
import com.elvarex.cloudstream3.app
import io.github.zenvevio.cloudstream.App
import java.io.File
import java.io.IOException

/** Subtitle rewrite for [SubtitleStyle.Clean]; disk-cached. null = leave as-is. */
internal suspend fun PlayerController.cleanedFile(src: String, clean: SubtitleStyle.Clean, headers: Map<String, String>?): File? {
    val dir = File(App.context.cacheDir, "subtitles").apply { mkdirs() }
    // The key pairs the source's unsigned hash with the clean key, so each style gets its own
    // file; the lookup matches any extension.
    val key = "c-${src.hashCode().toUInt()}-${clean.key}"
    // Reuse a cached file only if it is non-empty.
    dir.listFiles()?.firstOrNull { it.name.startsWith("$key.") && it.length() > 0 }?.let { return it }
    val bytes = when {
        src.startsWith("/") -> File(src).readBytes()
        src.startsWith("file:") -> File(Uri.parse(src).path!!).readBytes()
        else -> {
            // Non-null headers replace this Referer fallback, even when the map is empty.
            val hdrs = headers ?: buildMap { current?.referer?.takeIf { it.isNotBlank() }?.let { put("Referer", it) } }
            app.get(src, headers = hdrs, timeout = 20).also {
                if (!it.isSuccessful) throw IOException("HTTP ${it.code}")
            }.body.bytes()
        }
    }
    val text = SubtitleStyle.decode(bytes)
    // Without any cue timing there is nothing to clean.
    if (!text.contains("-->")) return null
    val cleaned = SubtitleStyle.clean(text, clean)
    // If clean returns the same text instance, the file is saved as .ass.
    val ext = when { cleaned.trimStart().startsWith("WEBVTT") -> "vtt"; cleaned === text -> "ass"; else -> "srt" }
    return File(dir, "$key.$ext").also { it.writeText(cleaned) }
}

/*
 * Parses the link payload, then runs one concurrent job per enabled addon whose manifest serves
 * streams for the item and one per addon serving its subtitles, waiting for all of them before
 * returning.
 */
package io.github.zenvevio.cloudstream

import com.elvarex.cloudstream3.SubtitleFile
import com.elvarex.cloudstream3.utils.ExtractorLink
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import org.json.JSONObject

internal suspend fun CoroutineScope.loadLinks(
    data: String,
    callback: (ExtractorLink) -> Unit,
    subtitleCallback: (SubtitleFile) -> Unit,
): Boolean = coroutineScope {
    val parsed = JSONObject(data)
    val type = parsed.getString("type")
    val id = parsed.getString("id")
    // Shared by the stream jobs and read only after awaitAll; stays false when no addon serves
    // streams.
    val anyLinks = Ref.BooleanRef()
    val addons = StremioAddons.enabled()

    (
        addons
            .filter { it.manifest.serves("stream", type, id) }
            .map { addon -> async { loadStremioStreams(addon, type, id, anyLinks, callback) } } +
            addons
                .filter { it.manifest.serves("subtitles", type, id) }
                .map { addon -> async { loadStremioSubtitles(addon, type, id, subtitleCallback) } }
    ).awaitAll()

    anyLinks.element
}

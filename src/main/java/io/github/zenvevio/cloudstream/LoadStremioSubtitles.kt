/*
 * Requests the addon's subtitles endpoint for the item, with the id encoded into the path. One
 * SubtitleFile is emitted for each entry with an http url.
 */
package io.github.zenvevio.cloudstream

import com.elvarex.cloudstream3.SubtitleFile
import com.elvarex.cloudstream3.newSubtitleFile

/** Subtitle tracks for one item from one Stremio addon, named by language. */
internal suspend fun loadStremioSubtitles(
    a: StremioAddons.Addon,
    type: String,
    id: String,
    subtitleCallback: (SubtitleFile) -> Unit,
    ) {
    val json = StremioAddons.json("${a.base}/subtitles/$type/${StremioAddons.encode(id)}.json") ?: return
    val arr = json.optJSONArray("subtitles") ?: return
    for (i in 0 until arr.length()) {
        val s = arr.optJSONObject(i) ?: continue
        val url = s.optString("url").takeIf { it.startsWith("http") } ?: continue
        // Entries without a lang are labelled from "und".
        val name = OnlineSubtitles.languageName(s.optString("lang", "und"))
        subtitleCallback.invoke(newSubtitleFile(name, url))
    }
}

/*
 * Loads channels from every enabled source, or only the one whose id is sourceId, in parallel,
 * then filters the merged list for the active profile.
 */
package io.github.zenvevio.cloudstream

import android.util.Log
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

internal suspend fun loadChannels(sourceId: String?, force: Boolean): List<LiveTv.Channel> {
    val chosen = LiveTv.sources().filter { it.enabled && (sourceId == null || it.id == sourceId) }
    // Each failure is logged and yields an empty list, so the other sources keep loading.
    val lists = coroutineScope { chosen.map { src -> async { try { LiveTv.load(src, force) } catch (e: Throwable) { Log.w("livetv", "${src.name}: $e"); emptyList() } } }.awaitAll() }
    val all = lists.flatten()
    return when {
        // The kids filter takes precedence.
        Profiles.isKids -> all.filter { LiveTv.kidsGroups.containsMatchIn(it.group ?: "") || LiveTv.kidsGroups.containsMatchIn(it.name) }
        !ContentFilter.nsfwAllowed -> all.filter { !LiveTv.adultGroups.containsMatchIn(it.group ?: "") }
        else -> all
    }
}

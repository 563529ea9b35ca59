/*
 * Resolves one wanted entry to a Discover.Title and yields null if resolution throws.
 */
package io.github.zenvevio.cloudstream

internal suspend fun resolveWanted(w: AskAi.Wanted): Discover.Title? =
    runCatching { AskAi.resolve(w) }.getOrNull()

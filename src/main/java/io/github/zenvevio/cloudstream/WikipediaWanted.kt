/*
 * Fetches wanted titles from AskAi.wikipedia and returns an empty list whenever the call throws.
 */
package io.github.zenvevio.cloudstream

internal suspend fun wikipediaWanted(request: String): List<AskAi.Wanted> =
    runCatching { AskAi.wikipedia(request) }.getOrDefault(emptyList())

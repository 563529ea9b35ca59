/*
 * Asks AskAi.suggest for wanted titles and turns any thrown failure into an empty list.
 */
package io.github.zenvevio.cloudstream

internal suspend fun suggestWanted(request: String): List<AskAi.Wanted> =
    runCatching { AskAi.suggest(request) }.getOrDefault(emptyList())

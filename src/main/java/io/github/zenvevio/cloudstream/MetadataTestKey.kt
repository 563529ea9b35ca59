/*
 * Checks a TMDB key by requesting /configuration with it. Returns null on success, or otherwise a
 * message for the user; a SecurityException means TMDB rejected the key.
 */
package io.github.zenvevio.cloudstream

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun metadataTestKey(key: String): String? = withContext(Dispatchers.IO) {
    if (key.isBlank()) return@withContext "Enter a key first"
    try {
        if (Metadata.tmdb("/configuration", key = key.trim()) != null) null
        else "TMDB didn't answer; try again"
    } catch (e: SecurityException) {
        "That key doesn't work (TMDB said it's invalid)"
    } catch (e: Exception) {
        "Couldn't reach TMDB: ${e.message ?: e}"
    }
}

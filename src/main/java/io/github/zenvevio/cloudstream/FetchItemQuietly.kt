/*
 * Fetches metadata for an item through DownloadMeta, discarding any result.
 */
package io.github.zenvevio.cloudstream

internal suspend fun fetchItemQuietly(item: Downloads.Item) {
    // Failures are ignored.
    runCatching { DownloadMeta.fetch(item) }
}

/*
 * Pulls WeTrakrSync state forever, and runCatching drops a failed pull so the loop keeps running.
 */
package io.github.zenvevio.cloudstream

import kotlinx.coroutines.delay

// =====================================================================================
// Adopts WeTrakr's side every 5 minutes.
// =====================================================================================

internal suspend fun startWork() {
    while (true) {
        runCatching { WeTrakrSync.pull(true) }
        // 5 × 60,000 ms is 300,000 ms, or five minutes between pulls.
        delay(5 * 60_000L)
    }
}

/*
 * Launches a coroutine in the receiver scope that waits firstDelayMs, then calls
 * CloudBackup.soonNow every five minutes until the scope is cancelled.
 */
package io.github.zenvevio.cloudstream

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

internal fun CoroutineScope.startAuto(firstDelayMs: Long) {
    launch {
        // Wait before the first pass.
        delay(firstDelayMs)
        while (isActive) {
            CloudBackup.soonNow()
            // Every five minutes.
            delay(300_000L)
        }
    }
}

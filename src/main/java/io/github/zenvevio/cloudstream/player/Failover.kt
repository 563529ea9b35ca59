/*
 * Reports why a live TV channel failed once its addresses were tried. If LiveTv.diagnose returns
 * null, the error blames the app and a plain-text report is recorded. Otherwise LiveTv builds the
 * message, and a channel with a key is marked not working.
 */
package io.github.zenvevio.cloudstream.player

import com.elvarex.cloudstream3.utils.ExtractorLink
import io.github.zenvevio.cloudstream.LiveTv

internal suspend fun PlayerController.failover(first: ExtractorLink) {
    val verdict = LiveTv.diagnose(first.url, first.headers)
    if (verdict == null) {
        // The stream answers, so the failure is reported as the app's.
        setError("${response.name}'s stream is online, but the player couldn't play it. This looks like a problem in Stream Goat, not the channel.")
        val h = first.headers
        setAppIssue(buildString {
            appendLine("Live TV channel that answers but doesn't play")
            appendLine("Channel: ${response.name}")
            // The address is cut to 300 characters to keep the report short.
            appendLine("Address: ${first.url.take(300)}")
            if (h.isNotEmpty()) appendLine("Headers sent: ${h.keys.joinToString()}")
            appendLine("Addresses tried: ${tried.size}")
        })
        return
    }
    // An http:// address was tried while the first link is https://.
    val degraded = tried.any { it.startsWith("http://") } && first.url.startsWith("https://")
    setError(LiveTv.failureMessage(response.name, first.url, first.headers, degraded))
    channelKey?.let { LiveTv.markNotWorking(it, verdict) }
}

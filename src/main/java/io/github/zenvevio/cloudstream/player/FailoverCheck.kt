/*
 * Decides what a failed live channel's error says by re-checking the channel's first link with
 * LiveTv.diagnose. A null result is treated as the stream still answering, so the error blames the
 * player and an app-issue report is built. Any other outcome becomes a failure message, and when
 * the channel has a key the channel is marked not working.
 */
package io.github.zenvevio.cloudstream.player

import com.elvarex.cloudstream3.utils.ExtractorLink

import io.github.zenvevio.cloudstream.LiveTv

/**
 * Explains why a live channel failed. If the stream still answers, it's reported as an app issue; otherwise
 * the diagnosis becomes the error and the channel is marked as not working.
 */
internal suspend fun failoverCheck(first: ExtractorLink, controller: PlayerController) {
    val outcome = LiveTv.diagnose(first.url, first.headers)
    if (outcome == null) {
        controller.error = ("${controller.response.name}'s stream is online, but the player couldn't play it. This looks like a problem in Stream Goat, not the channel.")
        controller.appIssue = (buildString {
            appendLine("Live TV channel that answers but doesn't play")
            appendLine("Channel: ${controller.response.name}")
            // The address is cut to 300 characters, and only header names, never their values, go
            // into the report.
            appendLine("Address: ${first.url.take(300)}")
            if (first.headers.isNotEmpty()) appendLine("Headers sent: ${first.headers.keys.joinToString()}")
            appendLine("Addresses tried: ${controller.tried.size}")
        })
        return
    }
    // The last argument is true only when some tried address was plain http and this link is
    // https.
    val message = LiveTv.failureMessage(
        controller.response.name, first.url, first.headers,
        controller.tried.any { it.startsWith("http://") } && first.url.startsWith("https://"),
    )
    controller.error = (message)
    controller.channelKey?.let { LiveTv.markNotWorking(it, outcome) }
}

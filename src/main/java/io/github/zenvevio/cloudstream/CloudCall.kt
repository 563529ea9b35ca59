package io.github.zenvevio.cloudstream

import java.net.UnknownHostException

import okhttp3.Dns
import okhttp3.Request

/**
 * One HTTP exchange with Google. If the hostname can't be resolved, it retries once against the
 * fallback URL from [CloudBackup.endpoints]; if that fails too, the error says whether other sites
 * resolve.
 */
internal suspend fun cloudCall(request: Request): Pair<Int, String> {
    try {
        return sendRequest(request)
    } catch (e: UnknownHostException) {
        // Only a DNS failure gets a retry; other errors propagate unchanged. When fallbackUrl
        // returns null, retried stays null and no retry runs.
        val retried =
            CloudBackup.fallbackUrl(request.url.toString(), CloudBackup.endpoints)?.let { fallback ->
                runCatching { sendRequest(request.newBuilder().url(fallback).build()) }
            }
        // A successful retry returns as if the first call had worked.
        retried?.getOrNull()?.let { return it }

        // Neither address worked: tell whether only Google is blocked or the whole network.
        val originalCause = (retried?.exceptionOrNull() as? UnknownHostException)?.message?.let { "; $it" }.orEmpty()
        val probe = runCatching {
            // Resolving an unrelated host separates a Google-only block from a device-wide outage.
            Dns.SYSTEM.lookup("github.com")
            "other sites are found"
        }
        val hint =
            when {
                probe.isFailure -> "other sites aren't found either"
                else -> probe.getOrThrow()
            }
        val diagnosis =
            when {
                // This keys off the hint text, so the two hint strings must stay in step.
                hint.startsWith("other sites are found") ->
                    "Something on this device or network blocks Google: an ad blocker, a VPN or firewall app, " +
                        "Private DNS or the router. Allow googleapis.com and accounts.google.com there, or try another network."
                else ->
                    "This app may be blocked from the internet on this device: check its settings (data usage, " +
                        "background data), a firewall or ad-block app, or the network."
            }
        throw io.github.zenvevio.cloudstream.CloudBackup.CloudException(
            "Couldn't reach Google: ${e.message}$originalCause; $hint. $diagnosis",
        )
    }
}

private fun sendRequest(request: Request): Pair<Int, String> {
    // use closes the response even if reading the body throws; a missing body reads as empty.
    CloudBackup.client.newCall(request).execute().use { response ->
        return response.code to (response.body?.string() ?: "")
    }
}

/*
 * Makes one request to a channel's address and turns the outcome into a plain phrase, or null when
 * the server answers with 200–399. The call is limited to 12 s and the connect to 8 s. Expired
 * certificates are accepted only when LiveTv.allowExpired is set. Status codes map through
 * statusMessage, and thrown errors through diagnoseFailure, which reads the cause chain.
 */
package io.github.zenvevio.cloudstream

import com.elvarex.cloudstream3.app
import java.io.InterruptedIOException
import java.net.ConnectException
import java.net.UnknownHostException
import java.security.cert.CertificateException
import java.security.cert.CertificateExpiredException
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLException
import javax.net.ssl.SSLPeerUnverifiedException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request

/**
 * Diagnoses why a stream can't be played and returns a plainer, actionable reason.
 */
internal object LiveTvDiagnose {
    suspend fun diagnose(
        url: String,
        headers: Map<String, String>,
    ): String? =
        withContext(Dispatchers.IO) {
            // Non-HTTP addresses get null, so LiveTvCheck records nothing for them.
            if (!url.startsWith("http://") && !url.startsWith("https://")) return@withContext null
            val baseClient =
                app.baseClient.newBuilder()
                    .callTimeout(12, TimeUnit.SECONDS)
                    .connectTimeout(8, TimeUnit.SECONDS)
                    .build()
            val client = if (LiveTv.allowExpired) ExpiredCertTrust.client(baseClient) else baseClient
            val req =
                Request.Builder().url(url).apply {
                    // A header that the builder rejects is skipped.
                    headers.forEach { (k, v) -> runCatching { header(k, v) } }
                    if (headers.keys.none { it.equals("User-Agent", true) }) {
                        header(
                            "User-Agent",
                            "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/149.0.0.0 Safari/537.36",
                        )
                    }
                }.build()
            try {
                // Only the status code is read, and use closes the response without reading the
                // body.
                client.newCall(req).execute().use { r -> statusMessage(r.code) }
            } catch (e: Throwable) {
                // kotlinx's CancellationException is this same class, so coroutine cancellation
                // passes through instead of becoming a message.
                if (e is CancellationException) throw e
                diagnoseFailure(e)
            }
        }

    private fun statusMessage(code: Int): String? =
        when {
            code in 200..399 -> null
            // 451 is grouped with 401 and 403 as a country block.
            code == 401 || code == 403 || code == 451 ->
                "its server refused to send it (HTTP $code), which usually means it only plays in its own country"
            code == 404 || code == 410 ->
                "its stream address no longer exists (HTTP $code)"
            else -> "its server answered with an error (HTTP $code)"
        }

    private fun diagnoseFailure(e: Throwable): String {
        // The chain is cut at eight causes, which bounds the walk over very deep chains.
        val chain = generateSequence(e) { it.cause }.take(8).toList()
        return when {
            // Order matters here. CertificateExpiredException is a CertificateException and
            // SSLPeerUnverifiedException is an SSLException, so both are tested before the general
            // case. Any cause whose message contains "expired" also counts.
            chain.any { it is CertificateExpiredException || (it.message ?: "").contains("expired", true) } ->
                "its server's security certificate has expired"
            chain.any { it is SSLPeerUnverifiedException } ->
                "its server's security certificate is made out for a different address"
            chain.any { it is SSLException || it is CertificateException } ->
                "its server's secure connection is broken"
            chain.any { it is UnknownHostException } ->
                "its server's address no longer exists"
            chain.any { it is ConnectException } ->
                "its server refuses connections"
            chain.any { it is InterruptedIOException } ->
                "its server isn't answering"
            else -> "its server can't be reached (${e.javaClass.simpleName})"
        }
    }
}

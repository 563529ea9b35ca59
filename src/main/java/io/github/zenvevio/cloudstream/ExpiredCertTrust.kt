/*
 * Accepts an HTTPS server chain that the platform rejects only when some certificate in it has
 * already expired, and only if the chain would have passed PKIX validation against the system's
 * anchors just before its earliest expiry. Each check goes to the default trust manager first and
 * falls back to validWhenItWasCurrent on a CertificateException. The object is also installed
 * through its own SSLContext socket factory into copies of OkHttp clients.
 */
package io.github.zenvevio.cloudstream

import java.security.KeyStore
import java.security.cert.CertPathValidator
import java.security.cert.CertificateException
import java.security.cert.CertificateFactory
import java.security.cert.PKIXParameters
import java.security.cert.TrustAnchor
import java.security.cert.X509Certificate
import java.util.Date
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.TrustManager
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager
import okhttp3.OkHttpClient

/**
 * Trusts an HTTPS chain that the system rejects while one of its certificates is
 * expired *right now*, provided the chain validates against the system's trust
 * anchors at a moment just before its earliest expiry.
 */
object ExpiredCertTrust : X509TrustManager {

    /**
     * A null KeyStore makes the factory use the platform's default trust store.
     */
    private val system: X509TrustManager by lazy {
        val tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
        tmf.init(null as KeyStore?)
        tmf.trustManagers.first { it is X509TrustManager } as X509TrustManager
    }

    override fun checkClientTrusted(chain: Array<out X509Certificate>, authType: String) =
        system.checkClientTrusted(chain, authType)

    override fun getAcceptedIssuers(): Array<X509Certificate> = system.acceptedIssuers

    override fun checkServerTrusted(chain: Array<out X509Certificate>, authType: String) {
        try {
            system.checkServerTrusted(chain, authType)
        } catch (e: CertificateException) {
            // Rethrowing the original exception keeps the system's reason when the fallback fails.
            if (!validWhenItWasCurrent(chain)) throw e
        }
    }

    internal fun validWhenItWasCurrent(
        chain: Array<out X509Certificate>,
        anchors: Array<X509Certificate> = system.acceptedIssuers,
    ): Boolean = runCatching {
        if (chain.isEmpty()) return false
        val now = Date()
        // A chain with nothing expired was rejected for another reason, so it is not re-accepted
        // here.
        if (chain.none { now.after(it.notAfter) }) return false

        // Validate one minute before the earliest notAfter; every certificate must
        // already have been issued by then.
        val start = Date(chain.maxOf { it.notBefore.time })
        val end = Date(chain.minOf { it.notAfter.time } - 60_000)
        // Example: if the latest notBefore is 1000 ms and the earliest notAfter is 50000 ms, end
        // becomes -10000, so no valid moment exists.
        if (start.after(end)) return false

        val path = CertificateFactory.getInstance("X.509")
            .generateCertPath(chain.toList())
        CertPathValidator.getInstance("PKIX")
            .validate(
                path,
                PKIXParameters(anchors.map { TrustAnchor(it, null) }.toSet())
                    .apply { isRevocationEnabled = false; date = end },
            )
        // Any parse or validation exception becomes false through getOrDefault.
        true
    }.getOrDefault(false)

    val socketFactory: SSLSocketFactory by lazy {
        SSLContext.getInstance("TLS")
            .also { it.init(null, arrayOf<TrustManager>(this), null) }
            .socketFactory
    }

    /**
     * The same object serves as the trust manager, matching the socket factory it built.
     */
    fun client(base: OkHttpClient): OkHttpClient =
        base.newBuilder().sslSocketFactory(socketFactory, this).build()
}

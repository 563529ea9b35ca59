/*
 * Builds the app's shared OkHttpClient when init runs, so client must not be read before then. The
 * base client carries the disk cache, a dispatcher, a connection pool sized by memory mode,
 * persistent cookies, timeouts and four interceptors. OkHttp runs application interceptors in the
 * order added, so Unblock.Retry is outermost and MovieBoxFamilyMode sits next to the network. The
 * final client adds SmartDns on top of the base client. It is then installed into app, and a copy
 * that ignores SSL errors is installed into insecureApp.
 */
package io.github.zenvevio.cloudstream

import android.util.Log

import com.elvarex.cloudstream3.app
import com.elvarex.cloudstream3.insecureApp
import com.elvarex.nicehttp.ignoreAllSSLErrors

import java.io.EOFException
import java.io.File
import java.io.IOException
import java.net.Inet4Address
import java.net.Inet6Address
import java.net.InetAddress
import java.util.concurrent.TimeUnit

import okhttp3.Cache
import okhttp3.ConnectionPool
import okhttp3.Dispatcher
import okhttp3.Dns
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Response
import okhttp3.dnsoverhttps.DnsOverHttps

/** The app's HTTP client: cache, cookies, retries, crash guards, DNS. */
object Network {

    /**
     * Created lazily on first use, which init triggers through cookieJar. It is stored under
     * filesDir, so cookies survive cache clears.
     */
    val cookies by lazy { PersistentCookieJar(File(App.context.filesDir, "network/cookies.json")) }
    lateinit var client: OkHttpClient
        private set

    fun init() {
        // 100L shl 20 is 104,857,600 bytes, that is 100 MiB.
        val cache = Cache(File(App.context.cacheDir, "http_cache"), 100L shl 20)
        val dispatcher = Dispatcher().apply { maxRequests = 128; maxRequestsPerHost = 16 }
        val builder = OkHttpClient.Builder()
            .cache(cache)
            .dispatcher(dispatcher)
            .connectionPool(
                // Smaller pool in memory saver mode.
                if (runCatching { Memory.level == Memory.Level.SAVER }.getOrDefault(false))
                    ConnectionPool(8, 30, TimeUnit.SECONDS)
                else ConnectionPool(32, 90, TimeUnit.SECONDS)
            )
            .cookieJar(cookies)
            .followRedirects(true).followSslRedirects(true)
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .addInterceptor(Unblock.Retry)
            .addInterceptor(NoCrashOnTls)
            .addInterceptor(RetryOnReset)
            .addInterceptor(MovieBoxFamilyMode)
        val base = builder.build()
        // SmartDns gets base as its DNS-over-HTTPS transport. Base still uses OkHttp's default
        // resolver, so resolving the DoH server never recurses into SmartDns.
        client = base.newBuilder()
            .dns(SmartDns(base, Settings.dns, Settings.dnsFallback))
            .build()
        app.setBaseClient(client)
        // newBuilder keeps the cache, pool, cookies, interceptors and SmartDns, changing only
        // certificate checks.
        insecureApp.setBaseClient(client.newBuilder().ignoreAllSSLErrors().build())
        Unblock.watchNetworkChanges(App.context)
    }

    /**
     * MovieBox requests carry an 'x-client-info' JSON header. While NSFW is off,
     * this sets "X-Family-Mode":"1" in it and filters adult results from the
     * response. With NSFW enabled the request passes through untouched.
     */
    private object MovieBoxFamilyMode : Interceptor {
        private val hosts = listOf("aoneroom.com", "inmoviebox.com", "moviebox", "movie-box", "mvbox")
        /**
         * Matches "X-Family-Mode":"0" with optional whitespace around the colon; any other value
         * is left as it is.
         */
        private val familyOff = Regex("\"X-Family-Mode\"\\s*:\\s*\"0\"")
        override fun intercept(chain: Interceptor.Chain): Response {
            val request = chain.request()
            if (hosts.none { request.url.host.contains(it) }) return chain.proceed(request)
            if (ContentFilter.nsfwAllowed) return chain.proceed(request)
            val original = request.header("x-client-info")
            // Only a header holding a JSON object (ending in '}') is patched.
            val raw = original?.takeIf { it.trimEnd().endsWith("}") }
            // Example: {"a":1} becomes {"a":1,"X-Family-Mode":"1"}. A missing or non-object header
            // is sent unchanged.
            val patched = when {
                raw == null -> null
                raw.contains("X-Family-Mode") -> familyOff.replace(raw, "\"X-Family-Mode\":\"1\"")
                else -> raw.trimEnd().removeSuffix("}") + ",\"X-Family-Mode\":\"1\"}"
            }
            // The adult-result filter runs on every matched response while NSFW is off, even when
            // the header was not patched.
            return chain.proceed(
                patched?.let { request.newBuilder().header("x-client-info", it).build() } ?: request
            ).let(MovieBoxAdult::filter)
        }
    }

    private object NoCrashOnTls : Interceptor {
        override fun intercept(chain: Interceptor.Chain): Response =
            try { chain.proceed(chain.request()) }
            catch (e: RuntimeException) {
                // Runtime exceptions that wrap an IOException or mention SSL become
                // a recoverable IOException; anything else is rethrown.
                val io = generateSequence(e.cause) { it.cause }.filterIsInstance<IOException>().firstOrNull()
                // Errors with no IOException in their cause chain and no "ssl" in their message
                // propagate as they are.
                if (io == null && (e.message?.contains("ssl", ignoreCase = true) != true)) throw e
                // Memory is trimmed when either message mentions malloc; failures of the trim are
                // ignored.
                if (((e.message ?: "") + (io?.message ?: "")).contains("malloc")) runCatching { Memory.trim(true) }
                throw IOException(io?.message ?: e.message, e)
            }
    }

    /** Retries a GET once when the connection was reset or ended early. */
    private object RetryOnReset : Interceptor {
        override fun intercept(chain: Interceptor.Chain): Response {
            val request = chain.request()
            return try {
                chain.proceed(request)
            } catch (e: IOException) {
                val reset = e.message?.contains("reset", ignoreCase = true) == true ||
                    e is EOFException ||
                    e.javaClass.simpleName == "StreamResetException"
                // Only one retry happens. Non-GET requests and cancelled calls are not repeated,
                // and a second failure propagates.
                if (!reset || request.method != "GET" || chain.call().isCanceled()) throw e
                chain.proceed(request)
            }
        }
    }

    class SmartDns(bootstrap: OkHttpClient, provider: DnsProvider, private val fallback: Boolean) : Dns {
        /**
         * Null when the provider has no URL, so every lookup uses system DNS. The cs.doh.host
         * property, when set, replaces every bootstrap IP.
         */
        private val doh: Dns? = provider.url?.let { url ->
            DnsOverHttps.Builder()
                .client(bootstrap.newBuilder().callTimeout(4, TimeUnit.SECONDS).build())
                .url(url.toHttpUrl())
                .bootstrapDnsHosts(provider.ips.map { InetAddress.getByName(System.getProperty("cs.doh.host") ?: it) })
                .build()
        }
        private val system: Dns = Unblock.AutoDns(Dns.SYSTEM)
        /**
         * Volatile so concurrent lookups see the 60-second fallback window; 0 means DoH is
         * healthy.
         */
        @Volatile private var degradedUntil = 0L

        /** Addresses are returned sorted by family, IPv4 first. */
        override fun lookup(hostname: String): List<InetAddress> {
            val raw = when {
                doh == null -> system.lookup(hostname)
                fallback && System.currentTimeMillis() < degradedUntil -> system.lookup(hostname)
                else -> try {
                    doh.lookup(hostname)
                } catch (e: IOException) {
                    if (!fallback) throw e
                    // Any IOException, not only UnknownHostException, falls back to system DNS.
                    Log.w("dns", "DNS-over-HTTPS failed for $hostname ($e); using system DNS for 60 s")
                    degradedUntil = System.currentTimeMillis() + 60_000
                    system.lookup(hostname)
                }
            }
            // The sort is stable, so order within a family is kept: [v6a, v4a, v6b] becomes [v4a,
            // v6a, v6b].
            return raw.sortedBy {
                when (it) {
                    is Inet4Address -> 0
                    is Inet6Address -> 1
                    else -> 2
                }
            }
        }
    }
}

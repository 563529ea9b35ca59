/*
 * Decides per host whether to resolve through the network's resolver or through DNS-over-HTTPS,
 * and keeps that choice in a shared map of hosts with expiry times. AutoDns marks a host when the
 * system lookup fails, or when it returns local-range addresses that the secure resolvers avoid.
 * Retry marks a host after an IOException or a 451 when the secure and system answers differ, then
 * repeats the request once. A marked host goes through secure DNS until HOLD_MS lapses or reset
 * runs, for example when the default network changes.
 */
package io.github.zenvevio.cloudstream

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.os.Build
import android.util.Log
import java.io.IOException
import java.net.InetAddress
import java.net.UnknownHostException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import okhttp3.Dns
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Response
import okhttp3.dnsoverhttps.DnsOverHttps

/**
 * Automatic unblocking. Every fetch goes through the network's own resolver;
 * secure DNS is only used for a host once the network misbehaves for it:
 *
 *   - a suspicious answer (an unroutable/local address), or
 *   - *no* answer at all,
 *   - or a failure or 451 while the secure answer differs from the network's.
 *
 * Such a host is remembered for HOLD_MS and resolved through secure DNS meanwhile.
 */
object Unblock {
    /**
     * If reading the setting throws, the feature counts as on.
     */
    val enabled: Boolean get() = try { Settings.autoUnblock } catch (_: Throwable) { true }

    // ---- learn that a HOST is blocked ----

    private val rescued = ConcurrentHashMap<String, Long>()   // host -> expiry ms
    private const val HOLD_MS = 30 * 60_000L

    /** Hosts currently marked as blocked on this network whose hold has not expired, sorted. */
    fun active(): List<String> = rescued.filterValues { it > System.currentTimeMillis() }.keys.sorted()
    /**
     * Expired entries stay in the map but compare below now, so they read as unmarked. A host that
     * was never marked falls back to 0.
     */
    fun needs(host: String) = (rescued[host] ?: 0L) > System.currentTimeMillis()
    /** Marks the host as blocked on this network for HOLD_MS, logging the first time. */
    fun mark(host: String) {
        if (!needs(host)) runCatching { Log.i("unblock", "$host looks blocked on this network; using secure DNS for it") }
        // Every call pushes the expiry to now plus HOLD_MS, so a host that keeps failing stays
        // marked.
        rescued[host] = System.currentTimeMillis() + HOLD_MS
    }
    fun reset() { rescued.clear() }

    // ---- secure resolvers (Cloudflare, Google, Quad9) - used ONLY for rescue ----

    private val secure: List<Dns> by lazy {
        // The bootstrap client must not itself route through secure DNS (recursion).
        val boot = OkHttpClient.Builder().callTimeout(4, TimeUnit.SECONDS).build()
        // Each resolver is given fixed bootstrap IPs, so reaching its own hostname needs no DNS
        // lookup.
        listOf(
            "https://cloudflare-dns.com/dns-query" to listOf("1.1.1.1", "1.0.0.1"),
            "https://dns.google/dns-query" to listOf("8.8.8.8", "8.8.4.4"),
            "https://dns.quad9.net/dns-query" to listOf("9.9.9.9", "149.112.112.112"),
        ).map { (url, ips) ->
            DnsOverHttps.Builder().client(boot).url(url.toHttpUrl())
                .bootstrapDnsHosts(ips.map { InetAddress.getByName(System.getProperty("cs.doh.host") ?: it) }).build()
        }
    }

    /** Resolve via the secure resolvers, or null if none is reachable. */
    fun secureLookup(host: String): List<InetAddress>? {
        // Resolvers are tried in list order. A throw or an empty answer moves on to the next, so
        // an unreachable provider can cost up to the 4-second call timeout first.
        for (d in secure) {
            val a = runCatching { d.lookup(host) }.getOrNull()
            if (!a.isNullOrEmpty()) return a
        }
        return null
    }

    /**
     * Any-local, loopback, site-local (10/8, 172.16/12, 192.168/16) and link-local addresses count
     * as suspicious. Public addresses never do.
     */
    internal fun suspicious(a: InetAddress) =
        a.isAnyLocalAddress || a.isLoopbackAddress || a.isSiteLocalAddress || a.isLinkLocalAddress

    internal fun isIp(host: String) = host.contains(':') || host.matches(Regex("^\\d{1,3}(\\.\\d{1,3}){3}$"))

    /**
     * Uses the network's answer unless the host is already marked, the network
     * has no answer, or it answers with a suspicious address while secure DNS
     * gives a clean one; in the latter two cases the host is marked and the
     * secure answer is used.
     */
    class AutoDns(private val system: Dns,
                  private val secure: (String) -> List<InetAddress>? = { secureLookup(it) },
                  private val on: () -> Boolean = { enabled }) : Dns {
        override fun lookup(hostname: String): List<InetAddress> {
            // IP literals, localhost and names without a dot skip all rescue logic.
            if (!on() || isIp(hostname) || hostname == "localhost" || !hostname.contains('.')) return system.lookup(hostname)
            // For a marked host the secure answer comes first. If every secure resolver fails, it
            // falls through to the system lookup below.
            if (needs(hostname)) secure(hostname)?.let { return it }
            val s = try { system.lookup(hostname) } catch (e: UnknownHostException) {
                // With no system answer, the secure answer is used and the host is marked. If
                // secure DNS also fails, the original UnknownHostException is thrown.
                return secure(hostname)?.also { mark(hostname) } ?: throw e
            }
            if (s.any(::suspicious)) {
                secure(hostname)?.let {
                    if (it.none(::suspicious)) { mark(hostname); return it }
                }
            }
            return s
        }
    }

    /**
     * Retries a request once after marking its host, when it failed with an
     * IOException or a 451 and secure DNS resolves the host to different addresses
     * than the network does.
     */
    object Retry : Interceptor {
        override fun intercept(chain: Interceptor.Chain): Response {
            val req = chain.request()
            val host = req.url.host
            // Already marked hosts are resolved securely; no retry for them.
            if (!enabled || needs(host) || isIp(host)) return chain.proceed(req)
            // Non-IO failures surface as-is.
            val resp = try { chain.proceed(req) } catch (e: IOException) {
                // If secure DNS reaches a DIFFERENT address than this network,
                // treat the failure as the network's block: remember the host and
                // try again. A cancelled call is rethrown, not retried.
                if (chain.call().isCanceled() || e is UnknownHostException || !differs(host)) throw e
                // A failure of this second proceed is not caught, so there is at most one retry.
                mark(host); return chain.proceed(req)
            }
            // The 451 response is closed before retrying so its connection is released.
            if (resp.code == 451 && differs(host)) { resp.close(); mark(host); return chain.proceed(req) }
            return resp
        }
        private fun differs(host: String): Boolean {
            // Without a secure answer the hosts never count as different, so no retry happens.
            val secure = secureLookup(host) ?: return false
            // This uses Dns.SYSTEM directly, not AutoDns. A failed system lookup gives an empty
            // set, which differs from any secure answer. Comparing sets ignores order.
            val mine = runCatching { Dns.SYSTEM.lookup(host) }.getOrDefault(emptyList())
            return secure.toSet() != mine.toSet()
        }
    }

    /** Forgets all marked hosts when the default network changes (API 24+).
        Best-effort: any failure is ignored. */
    fun watchNetworkChanges(context: Context) {
        try {
            // registerDefaultNetworkCallback needs API 24.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) return
            val cm = context.getSystemService(ConnectivityManager::class.java) ?: return
            cm.registerDefaultNetworkCallback(object : ConnectivityManager.NetworkCallback() {
                private var last: Network? = null
                override fun onAvailable(network: Network) {
                    // The first onAvailable only records the network. A later, different network
                    // clears all marks, because which hosts are blocked depends on the network.
                    if (last != null && last != network) reset()
                    last = network
                }
            })
        } catch (_: Throwable) { /* best-effort */ }
    }
}

package io.github.zenvevio.cloudstream

/** The app-wide DNS choice: the system resolver, or a DNS-over-HTTPS [url] reached at [ips]. */
enum class DnsProvider(val label: String, val url: String?, val ips: List<String>) {
    SYSTEM("System", null, emptyList()),
    CLOUDFLARE("Cloudflare", "https://cloudflare-dns.com/dns-query", listOf("1.1.1.1", "1.0.0.1")),
    GOOGLE("Google", "https://dns.google/dns-query", listOf("8.8.8.8", "8.8.4.4")),
    QUAD9("Quad9", "https://dns.quad9.net/dns-query", listOf("9.9.9.9", "149.112.112.112")),
}

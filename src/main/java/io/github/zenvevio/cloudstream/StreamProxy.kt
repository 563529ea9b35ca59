package io.github.zenvevio.cloudstream

import com.elvarex.cloudstream3.app
import okhttp3.Headers.Companion.toHeaders
import okhttp3.Request
import java.io.BufferedInputStream
import java.io.File
import java.io.OutputStream
import java.io.RandomAccessFile
import java.net.Inet4Address
import java.net.InetAddress
import java.net.NetworkInterface
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketException
import java.net.URI
import java.net.URLEncoder
import java.security.MessageDigest
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors

/**
 * Local HTTP relay between the player and upstream hosts.
 *
 * Playlists passing through it are rewritten so every segment is fetched through the relay as well,
 * downloads are served from the device, and a second listener on a LAN address lets a Cast device
 * reach the same streams.
 */
object StreamProxy {

    private data class Target(
        val url: String,
        val headers: Map<String, String>,
        val expiredOk: Boolean = false,
        val inline: String? = null,   // a data: playlist with nothing to fetch
        val download: String? = null, // id of a download to serve locally
    )

    private val targets = ConcurrentHashMap<String, Target>()
    @Volatile private var server: ServerSocket? = null
    @Volatile private var castServer: ServerSocket? = null
    private val pool = Executors.newCachedThreadPool { Thread(it, "stream-proxy").apply { isDaemon = true } }

    private val skipResponse = setOf(
        "transfer-encoding", "connection", "content-encoding", "content-length", "keep-alive"
    )

    @Synchronized
    private fun start(): ServerSocket {
        server?.let { return it }
        val s = ServerSocket(0, 64, InetAddress.getByName("127.0.0.1"))
        server = s
        pool.execute {
            while (!s.isClosed) {
                val client = runCatching { s.accept() }.getOrNull() ?: continue
                pool.execute { client.use { handle(it) } }
            }
        }
        return s
    }

    /** Wrap a URL behind the relay; returns the loopback URL the player should open. */
    fun wrap(url: String, headers: Map<String, String>, expiredOk: Boolean = false): String {
        // A provider can return its playlist inline as a data: URL.
        if (url.startsWith("data:", true)) wrapData(url, headers)?.let { return it }

        val s = start()
        val id = id(url + if (expiredOk) "#expired-ok" else "", headers)
        targets[id] = Target(url, headers, expiredOk)
        val name = runCatching {
            URI(url).path.substringAfterLast('/')
        }.getOrNull().orEmpty().ifBlank { "stream" }
        val encoded = URLEncoder.encode(name, "UTF-8").replace("+", "%20")
        return "http://127.0.0.1:${s.localPort}" + "/" + "$id/" + Disguise.segmentName(encoded)
    }

    /** Serve a download through the same loopback relay. */
    fun wrapDownload(id: String, file: String): String {
        val s = start()
        val key = "dl-" + id
        targets[key] = Target(url = "", headers = emptyMap(), download = id)
        val name = URLEncoder.encode(File(file).name, "UTF-8").replace("+", "%20")
        return "http://127.0.0.1:${s.localPort}" + "/" + "$key/$name"
    }

    private fun id(url: String, headers: Map<String, String>): String {
        val md = MessageDigest.getInstance("SHA-256")
        val bytes = md.digest((url + "\n" + headers.toSortedMap().toString()).toByteArray())
        return bytes.take(12).joinToString("") { "%02x".format(it) }
    }

    private fun readLine(input: BufferedInputStream): String? {
        val sb = StringBuilder()
        while (true) {
            val b = input.read()
            if (b == -1) return if (sb.isEmpty()) null else sb.toString()
            if (b == '\n'.code) break
            sb.append(b.toChar())
        }
        return sb.toString().trimEnd('\r')
    }

    /**
     * Like [wrap] but bound to the phone's LAN address, for devices that aren't this process.
     *
     * A Cast device asked to fetch http://127.0.0.1 fetches loopback *of itself* — a port it does
     * not have open. So the relay listens a second time on a real interface, and the URL handed to
     * the Cast points there, while the local player keeps the loopback URL.
     */
    fun wrapForCast(url: String, headers: Map<String, String>): String? {
        val ip = lanAddress() ?: return null
        val loopback = wrap(url, headers)
        val s = synchronized(this) {
            castServer ?: ServerSocket(0, 64, ip).also { cast ->
                castServer = cast
                pool.execute {
                    while (!cast.isClosed) {
                        val client = runCatching { cast.accept() }.getOrNull() ?: continue
                        pool.execute { client.use { handle(it) } }
                    }
                }
            }
        }
        return loopback.replace("http://127.0.0.1:${start().localPort}/", "http://${ip.hostAddress}:${s.localPort}/")
    }

    /** Close the LAN listener; the loopback relay the player uses stays up. */
    fun stopCasting() {
        synchronized(this) {
            runCatching { castServer?.close() }
            castServer = null
        }
    }

    private fun lanAddress(): InetAddress? = runCatching {
        Collections.list(NetworkInterface.getNetworkInterfaces())
            .filter { it.isUp && !it.isLoopback }
            .flatMap { Collections.list(it.inetAddresses) }
            .firstOrNull { it is Inet4Address && it.isSiteLocalAddress }
    }.getOrNull()

    /** For a client reached over the LAN, point loopback relay URLs in [body] at the address it connected to. */
    private fun forPeer(socket: Socket, body: String): String {
        if (socket.localAddress.isLoopbackAddress) return body
        return body.replace(
            "http://127.0.0.1:${start().localPort}/",
            "http://${socket.localAddress.hostAddress}:${socket.localPort}/",
        )
    }

    // ── the relay ──────────────────────────────────────────────

    private fun handle(socket: Socket) {
        val input = BufferedInputStream(socket.getInputStream())
        val output = socket.getOutputStream()
        val requestLine = readLine(input) ?: return
        val parts = requestLine.split(" ")
        val method = parts.getOrNull(0) ?: "GET"
        val path = parts.getOrNull(1) ?: "/"
        var rangeHeader: String? = null
        while (true) {
            val h = readLine(input)
            if (h.isNullOrEmpty()) break
            if (h.startsWith("range:", true)) rangeHeader = h.substringAfter(':').trim()
        }

        val segments = path.removePrefix("/").substringBefore('/')
        val target = targets[segments] ?: return respond(output, 404, emptyList(), null)

        target.inline?.let { manifest ->
            val body = forPeer(socket, manifest).toByteArray()
            return respond(output, 200, listOf("Content-Type" to "application/vnd.apple.mpegurl"), body)
        }

        // A download — serve it from the device instead of the upstream URL.
        target.download?.let { downloadId ->
            if (Downloads.byId(downloadId)?.hls == true) {
                runCatching { serveStreamDownload(output, path, downloadId) }
                return
            }
            runCatching { serveDownload(output, method, rangeHeader, downloadId) }
            return
        }

        val headers = target.headers.toMutableMap()
        rangeHeader?.let { headers["Range"] = it }
        val request = Request.Builder().url(target.url).headers(headers.toHeaders()).apply {
            if (method == "HEAD") head()
        }.build()
        try {
            val client = if (target.expiredOk) ExpiredCertTrust.client(app.baseClient) else app.baseClient
            client.newCall(request).execute().use { response ->
                val type = response.header("Content-Type") ?: ""
                // Response headers, minus the ones that lie about framing now that we re-stream the body.
                val sendHeaders = response.headers.filter { it.first.lowercase() !in skipResponse }

                // Buffered so startsWithPlaylist can peek and every byte is still re-readable afterwards.
                val uncompressed = if (method != "HEAD") BufferedInputStream(response.body.byteStream(), 65536) else null
                if (uncompressed != null && (isPlaylist(target.url, type) || startsWithPlaylist(uncompressed))) {
                    val playlist = uncompressed.readBytes().toString(Charsets.UTF_8)
                    if (playlist.trimStart().startsWith("#EXTM3U")) {
                        val body = rewrite(playlist, response.request.url.toString(), target.headers, target.expiredOk)
                        val peerBody = forPeer(socket, body).toByteArray()
                        respond(output, response.code, listOf("Content-Type" to "application/vnd.apple.mpegurl"), peerBody)
                        return
                    }
                    respond(output, response.code, sendHeaders, playlist.toByteArray())
                    return
                }

                var length = response.header("Content-Length")?.toLongOrNull()
                var responseHeaders = sendHeaders

                // Skip leading junk from FULL responses only — never from a Range reply, whose body
                // is the bytes the player asked for and must not shift.
                if (uncompressed != null && rangeHeader == null && response.code == 200) {
                    val junk = Disguise.junkBefore(uncompressed)
                    if (junk > 0) {
                        uncompressed.skip(junk.toLong())
                        length = length?.minus(junk)
                        responseHeaders = sendHeaders
                            .filterNot { it.first.equals("Content-Type", ignoreCase = true) } +
                            ("Content-Type" to "video/mp2t")
                    }
                }

                val head = buildString {
                    append("HTTP/1.1 ${response.code} ${response.message.ifBlank { "OK" }}\r\n")
                    for ((name, value) in responseHeaders) append("$name: $value\r\n")
                    // Re-emit Content-Length because we re-stream the body instead of forwarding it raw.
                    length?.let { append("Content-Length: $it\r\n") }
                    append("Access-Control-Allow-Origin: *\r\nConnection: close\r\n\r\n")
                }.toByteArray()
                output.write(head)
                uncompressed?.use { it.copyTo(output, 65536) }
                output.flush()
            }
        } catch (e: Throwable) {
            runCatching { respond(output, 502, emptyList(), null) }
        }
    }

    /**
     * Serve a download, honoring the byte Range the player asks for. Bytes not saved yet are
     * waited for or fetched from the download's source.
     */
    private fun serveDownload(out: OutputStream, method: String, range: String?, id: String) {
        val record = Downloads.byId(id)
            ?: return respond(out, 404, emptyList(), null)
        val total = record.total
        if (total <= 0L) return respond(out, 404, emptyList(), null)

        val rng = range?.let { Regex("""bytes=(\d*)-(\d*)""").find(it) }
        var start = rng?.groupValues?.get(1)?.toLongOrNull() ?: 0L
        var end = rng?.groupValues?.get(2)?.toLongOrNull()?.coerceAtMost(total - 1) ?: (total - 1)
        if (rng != null && rng.groupValues[1].isEmpty() && rng.groupValues[2].isNotEmpty()) {
            start = (total - rng.groupValues[2].toLong()).coerceAtLeast(0)   // suffix range "-N"
            end = total - 1
        }
        if (start >= total || start > end)
            return respond(out, 416, listOf("Content-Range" to "bytes */$total"), null)

        val mime = when (File(record.file ?: "").extension.lowercase()) {
            "mp4" -> "video/mp4"
            "m4v" -> "video/mp4"
            "webm" -> "video/webm"
            "mkv" -> "video/x-matroska"
            "ts" -> "video/mp2t"
            "mov" -> "video/quicktime"
            "avi" -> "video/x-msvideo"
            else -> "application/octet-stream"
        }
        val partial = range != null
        val head = buildString {
            append(if (partial) "HTTP/1.1 206 Partial Content\r\n" else "HTTP/1.1 200 OK\r\n")
            append("Content-Type: $mime\r\nAccept-Ranges: bytes\r\n")
            append("Content-Length: ${end - start + 1}\r\n")
            if (partial) append("Content-Range: bytes $start-$end/$total\r\n")
            append("Access-Control-Allow-Origin: *\r\nConnection: close\r\n\r\n")
        }.toByteArray()
        out.write(head)
        if (method == "HEAD") { out.flush(); return }

        // Serve from disk as it fills, fetching what is missing from the source.
        val buf = ByteArray(65_536 * 4)
        var pos = start
        var patience = 0L
        while (pos <= end) {
            val entry = Downloads.saved(id, pos) ?: return
            val (active, len) = entry
            if (len <= 0) {
                // Nothing saved here yet: wait briefly if the download is about to reach it.
                if (Downloads.nearlyThere(id, pos) && patience < 20_000) {
                    Thread.sleep(300)
                    patience += 300
                    continue
                }
                // Otherwise fetch up to 8 MiB of it straight from the source.
                val record = Downloads.byId(id) ?: return
                val partialEnd = minOf(end, pos + 8_388_607L)
                val token = record.headers.toMutableMap()
                token["Range"] = "bytes=$pos-$partialEnd"
                // Counted outside the fetch, so bytes already sent before a failure still move pos on.
                var copied = 0L
                val sent = runCatching {
                    val source = record.source ?: return
                    app.baseClient.newCall(
                        Request.Builder().url(source).headers(token.toHeaders()).build()
                    ).execute().use { response ->
                        if (response.code != 206 && !(response.code == 200 && pos == 0L)) return@use 0L
                        val stream = response.body.byteStream()
                        while (pos + copied <= partialEnd) {
                            val n = stream.read(buf, 0, minOf(buf.size.toLong(), partialEnd - pos - copied + 1).toInt())
                            if (n < 0) break
                            out.write(buf, 0, n)
                            copied += n
                        }
                        copied
                    }
                }.getOrElse {
                    if (it is SocketException) throw it
                    copied
                }
                pos += sent
                if (sent == 0L) {
                    // Nothing came back: give up once the download stops or patience runs out.
                    if (record.state != Downloads.State.RUNNING || patience >= 120_000) return
                    Thread.sleep(1_000)
                    patience += 1_000
                }
                continue
            }
            val n = runCatching {
                RandomAccessFile(active, "r").use {
                    it.seek(pos)
                    it.read(buf, 0, minOf(buf.size.toLong(), len, end - pos + 1).toInt())
                }
            }.getOrDefault(-1)
            if (n <= 0) {
                // Read failed or found nothing: look the saved file up again after a short wait.
                Thread.sleep(200)
                continue
            }
            out.write(buf, 0, n)
            pos += n
            patience = 0
        }
        out.flush()
    }

    /**
     * A stream download has no file to Range into — it is a playlist and its pieces, answered out
     * of what has been saved so far.
     */
    private fun serveStreamDownload(out: OutputStream, path: String, id: String) {
        val name = path.substringAfterLast('/').substringBefore('?')
        if (name.endsWith(".m3u8")) {
            val local = Downloads.hlsPlaylist(id, name)
                ?: return respond(out, 404, emptyList(), null)
            return respond(out, 200, listOf("Content-Type" to "application/vnd.apple.mpegurl"), local.toByteArray())
        }
        val piece = when {
            name.startsWith("ainit") || name.startsWith("init") -> name.substringBefore('.')
            name.startsWith("apiece-") -> "a" + name.removePrefix("apiece-").substringBefore('.')
            else -> name.removePrefix("piece-").substringBefore('.')
        }
        val bytes = Downloads.hlsPiece(id, piece)
            ?: return respond(out, 404, emptyList(), null)
        return respond(out, 200, listOf("Content-Type" to if (name.endsWith(".ts")) "video/mp2t" else "video/mp4"), bytes)
    }

    private fun respond(out: OutputStream, code: Int, headers: List<Pair<String, String>>, body: ByteArray?) {
        val head = buildString {
            append("HTTP/1.1 $code ${if (code in 200..299) "OK" else "Error"}\r\n")
            for ((name, value) in headers) append("$name: $value\r\n")
            append("Content-Length: ${body?.size ?: 0}\r\nAccess-Control-Allow-Origin: *\r\nConnection: close\r\n\r\n")
        }
        out.write(head.toByteArray())
        body?.let { out.write(it) }
        out.flush()
    }

    // ── playlists ──────────────────────────────────────────────

    private fun isPlaylist(url: String, contentType: String): Boolean {
        val ct = contentType.lowercase()
        if ("mpegurl" in ct) return true
        return runCatching { URI(url).path.lowercase().endsWith(".m3u8") }.getOrDefault(false)
    }

    /** Peek at the first bytes without consuming them to spot a playlist. */
    private fun startsWithPlaylist(input: BufferedInputStream): Boolean {
        input.mark(64)
        val probe = ByteArray(64)
        var count = 0
        while (count < probe.size) {
            val read = input.read(probe, count, probe.size - count)
            if (read <= 0) break
            count += read
        }
        input.reset()
        return String(probe, 0, count).trimStart('\uFEFF', ' ', '\t', '\r', '\n').startsWith("#EXTM3U")
    }

    /**
     * A data: URL holding a playlist → a relay URL serving the rewritten playlist; null when the
     * URL cannot be decoded or holds no playlist.
     */
    fun wrapData(url: String, headers: Map<String, String>): String? {
        val decoded = DataUrl.decode(url)?.takeIf { it.trimStart('\uFEFF', ' ', '\t', '\r', '\n').startsWith("#EXTM3U") } ?: return null
        val relay = start()
        val id = id(url, headers)
        val referer = headers.entries.firstOrNull { it.key.equals("Referer", true) }?.value
            ?: "https://localhost/"
        targets[id] = Target(url, headers, inline = rewrite(decoded, referer, headers))
        return "http://127.0.0.1:${relay.localPort}" + "/" + "$id/playlist.m3u8"
    }

    fun rewrite(playlist: String, baseUrl: String, headers: Map<String, String>, expiredOk: Boolean = false): String {
        val base = URI(baseUrl)
        fun proxied(ref: String): String {
            val absolute = resolveLoose(base, ref)
            return if (absolute != null) wrap(absolute, headers, expiredOk) else ref
        }
        val rewritten = playlist.lineSequence().joinToString("\n") { raw ->
            when {
                raw.isBlank() -> raw
                raw.startsWith("#") -> URI_ATTRIBUTE.replace(raw) { match ->
                    "URI=\"${proxied(match.groupValues[1])}\""
                }
                else -> proxied(raw)
            }
        }
        return vodEnd(rewritten)
    }

    /**
     * A live playlist that starts at the first segment and already spans ten minutes or more is
     * closed off so the player treats it as VOD.
     */
    internal fun vodEnd(text: String): String {
        if ("#EXT-X-ENDLIST" in text || "#EXT-X-PLAYLIST-TYPE:EVENT" in text) return text

        val mediaSequence = MEDIA_SEQUENCE.find(text)
            ?.groupValues?.get(1)?.toLongOrNull() ?: 0L
        if (mediaSequence > 0L) return text
        val seconds = EXTINF.findAll(text).sumOf { it.groupValues[1].toDoubleOrNull() ?: 0.0 }
        if (seconds < 600.0) return text

        return (if ("#EXT-X-PLAYLIST-TYPE" in text) text else text.replaceFirst("#EXTM3U", "#EXTM3U\n#EXT-X-PLAYLIST-TYPE:VOD")).trimEnd() + "\n#EXT-X-ENDLIST\n"
    }

    /** [ref] made absolute against [base]; spaces and other loose characters in it are escaped. Null for a ref that isn't a URL. */
    private fun resolveLoose(base: URI, ref: String): String? = runCatching {
        base.resolve(ref.trim().replace(" ", "%20").replace("|", "%7C")).toString()
    }.getOrNull()?.takeIf { it.startsWith("http", ignoreCase = true) }

    private val URI_ATTRIBUTE = Regex("""URI="([^"]+)"""")
    private val EXTINF = Regex("""#EXTINF:\s*([0-9.]+)""")
    private val MEDIA_SEQUENCE = Regex("""#EXT-X-MEDIA-SEQUENCE:\s*(\d+)""")

}

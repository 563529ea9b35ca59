/*
 * Runs a small HTTP/1.1 server on a LAN port that lets a phone paste links, which the TV then
 * installs as Stremio add-ons, CloudStream repositories or M3U playlists. start binds the first
 * free port from 8765 to 8775 and shows a four-digit code. Each accepted connection runs handle on
 * a pooled thread, which routes to the page, send or status. send checks the code, classifies each
 * pasted line into a Received and adds it to received on the main thread. The UI later calls add,
 * which moves the entry through its states via update, and stop closes the socket, either on
 * request or ten minutes after start.
 */
package io.github.zenvevio.cloudstream

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.io.BufferedInputStream
import java.io.OutputStream
import java.net.Inet4Address
import java.net.InetAddress
import java.net.NetworkInterface
import java.net.ServerSocket
import java.net.Socket
import java.net.URLDecoder
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Sends links from the phone to the TV.
 *
 * The TV runs a tiny web page on the local network. The phone opens the
 * address shown on the TV, types the code, and pastes a link, and the TV
 * installs the source: a Stremio add-on, a CloudStream repository, or a
 * Live TV playlist. The page only answers devices on the home network, and
 * after five wrong codes a new code is made and no code is taken for half a minute.
 */
object PhoneLink {

    /**
     * label is the text send returns to the phone for each item; classify picks the kind and add
     * dispatches on it.
     */
    enum class Kind(val label: String) {
        STREMIO("Stremio add-on"),
        REPO("CloudStream repository"),
        PLAYLIST("Live TV playlist"),
        UNKNOWN("Link"),
    }

    /**
     * State strings for a Received: WAITING on arrival, ADDING while add runs, then ADDED or
     * FAILED; status passes them to the phone as they are.
     */
    const val WAITING = "waiting"
    const val ADDING = "adding"
    const val ADDED = "added"
    const val FAILED = "failed"
    const val IGNORED = "ignored"

    /** One piece of text from the phone. */
    data class Received(
        val id: Int,
        val text: String,
        val kind: Kind,
        val state: String = WAITING,
        val message: String? = null,
        /** Set once a repository has been found, so the user can install from it. */
        val repoUrl: String? = null,
        val repoName: String? = null,
    )

    /** The code on screen. Empty until [start] is called. */
    var code by mutableStateOf(""); private set

    /** The http://ip:port address on screen, or null when stopped. */
    var address by mutableStateOf<String?>(null); private set

    /**
     * True from a successful start until the next stop.
     */
    var running by mutableStateOf(false); private set

    /**
     * Newest first, because send inserts each batch at index 0; update and status find entries by
     * id, not by position.
     */
    val received = mutableStateListOf<Received>()

    private const val MAX_WRONG = 5
    private const val LOCKOUT_MS = 30_000L
    /**
     * Ten minutes, after which the posted stopLater shuts the server.
     */
    private const val LIFETIME_MS = 10 * 60_000L
    private val PORTS = 8765..8775
    private val main = Handler(Looper.getMainLooper())
    private val random = SecureRandom()
    private var server: ServerSocket? = null
    /**
     * One thread runs the accept loop and each connection gets its own, so a slow client does not
     * hold up others; daemon threads do not keep the process alive.
     */
    private val pool = Executors.newCachedThreadPool { Thread(it, "phone-link").apply { isDaemon = true } }

    /**
     * Ids rise from 1 across all batches for as long as the process lives.
     */
    @Volatile private var nextId = 1
    @Volatile private var wrong = 0
    @Volatile private var lockedUntil = 0L
    /**
     * Kept as a single instance so stop can cancel the timeout that start posted.
     */
    private val stopLater = Runnable { stop() }

    /**
     * Starts listening and shows a fresh code. Returns false when there is no
     * LAN address or no free port.
     */
    fun start(): Boolean {
        // Clears any earlier server and timeout first, so calling start twice leaves one socket
        // and one pending stop.
        stop()
        val host = lanAddress() ?: return false
        // A port in use throws, runCatching turns that into null, and the next port is tried: with
        // 8765 taken, 8766 is bound.
        val socket = PORTS.firstNotNullOfOrNull { port ->
            runCatching { ServerSocket(port, 16) }.getOrNull()
        } ?: return false
        server = socket
        // Every start shows a new code and clears the strikes and the lockout.
        code = newCode()
        wrong = 0
        lockedUntil = 0L
        address = "http://${host.hostAddress}:${socket.localPort}"
        running = true
        // Ends once stop closes the socket: accept then throws, the result is null, and isClosed
        // is checked again.
        pool.execute {
            while (!socket.isClosed) {
                val client = runCatching { socket.accept() }.getOrNull() ?: continue
                // use closes the client after one request, which matches the Connection: close
                // header, and runCatching keeps handler errors inside this thread.
                pool.execute { client.use { runCatching { handle(it) } } }
            }
        }
        main.postDelayed(stopLater, LIFETIME_MS)
        return true
    }

    fun stop() {
        main.removeCallbacks(stopLater)
        runCatching { server?.close() }
        server = null
        running = false
        address = null
    }

    /** What the TV shows as a QR code. */
    val qrUrl: String? get() = address?.plus("/?code=$code")

    /**
     * Sorts what the phone sent. The kind decides what gets installed and
     * where.
     */
    fun classify(text: String): Kind {
        val t = text.trim()
        val bare = t.substringBefore('?').substringBefore('#').lowercase().trimEnd('/')
        // Order matters: a manifest.json URL hits the Stremio branch before the general .json
        // repository branch, and a bare word such as my_repo (2 to 40 letters, digits, _ or -)
        // counts as REPO.
        return when {
            t.startsWith("stremio://", true) -> Kind.STREMIO
            (t.startsWith("http://", true) || t.startsWith("https://", true)) &&
                bare.endsWith("/manifest.json") -> Kind.STREMIO
            t.startsWith("cloudstreamrepo://", true) ||
                t.startsWith("https://cs.repo/", true) -> Kind.REPO
            (t.startsWith("http://", true) || t.startsWith("https://", true)) &&
                bare.endsWith(".json") -> Kind.REPO
            t.matches(Regex("[A-Za-z0-9_-]{2,40}")) -> Kind.REPO
            t.startsWith("http://", true) || t.startsWith("https://", true) -> {
                // A query containing type=m3u, such as type=m3u_plus, also marks a playlist.
                if (bare.endsWith(".m3u") || bare.endsWith(".m3u8")) Kind.PLAYLIST
                else if (t.lowercase().contains("type=m3u")) Kind.PLAYLIST
                else Kind.UNKNOWN
            }
            else -> Kind.UNKNOWN
        }
    }

    /**
     * Replaces the entry with this id by change's result; an id no longer in the list does
     * nothing.
     */
    fun update(id: Int, change: (Received) -> Received) {
        val index = received.indexOfFirst { it.id == id }
        if (index >= 0) received[index] = change(received[index])
    }

    suspend fun add(item: Received) {
        // Clears an old message as well, so retrying a FAILED entry shows fresh state.
        update(item.id) { it.copy(state = ADDING, message = null) }
        // Installs run on the IO dispatcher; the fold and bumpVersion run after that, back on the
        // caller's context.
        withContext(Dispatchers.IO) {
            runCatching {
                when (item.kind) {
                    Kind.STREMIO -> addStremio(item)
                    Kind.REPO -> addRepo(item)
                    Kind.PLAYLIST -> {
                        val (source, count) = LiveTv.add(LiveTv.Kind.M3U, item.text)
                        item.copy(kind = Kind.PLAYLIST, message = "${source.name}: $count channels, in Live TV")
                    }
                    // Didn't say what it was: work it out from what answers.
                    Kind.UNKNOWN -> runCatching {
                        addRepo(item)
                    }.recoverCatching {
                        addStremio(item)
                    }.recoverCatching {
                        val (source, count) = LiveTv.add(LiveTv.Kind.M3U, item.text)
                        item.copy(kind = Kind.PLAYLIST, message = "${source.name}: $count channels, in Live TV")
                    }.getOrThrow()
                }
            }
        }.fold(
            onSuccess = { done -> update(item.id) { done.copy(state = ADDED) } },
            onFailure = { error -> update(item.id) { it.copy(state = FAILED, message = error.message ?: error.toString()) } },
        )
        // Repositories, installed sources, and channels have changed.
        PluginManager.bumpVersion()
    }

    private suspend fun addStremio(item: Received): Received {
        val addon = StremioAddons.install(item.text)
        return item.copy(kind = Kind.STREMIO, message = "${addon.manifest.name}: added to Stremio add-ons")
    }

    private suspend fun addRepo(item: Received): Received {
        val repo = RepositoryManager.addRepository(item.text)
        return item.copy(
            kind = Kind.REPO, repoName = repo.name, repoUrl = repo.url,
            message = "${repo.name}: open it to install its extensions",
        )
    }

    /**
     * Zero-padded, so 42 gives 0042.
     */
    private fun newCode(): String = fixedCode ?: "%04d".format(random.nextInt(10000))

    /** Tests' hook: with it set, start() shows this code instead of a random one. */
    internal var fixedCode: String? = null

    /** Tests' hook: with it set, start() uses this address instead of looking one up. */
    internal var testAddress: InetAddress? = null

    /**
     * Takes the first site-local IPv4 address, trying wlan and eth interfaces first; sortedBy is
     * stable, so the others keep their order. Any exception yields null, and start then returns
     * false.
     */
    private fun lanAddress(): InetAddress? {
        if (testAddress != null) return testAddress
        return runCatching {
            NetworkInterface.getNetworkInterfaces().asSequence()
                .filter { it.isUp && !it.isLoopback && !it.isVirtual }
                // wlan* (WiFi) and eth* (wired) first.
                .sortedBy { if (it.name.startsWith("wlan") || it.name.startsWith("eth")) 0 else 1 }
                .flatMap { it.inetAddresses.asSequence() }
                .firstOrNull { it is Inet4Address && it.isSiteLocalAddress }
        }.getOrNull()
    }

    /** An address on the home network: private (v4 and ULA v6) or link-local. */
    private fun fromHomeNetwork(a: InetAddress): Boolean =
        a.isSiteLocalAddress || a.isLinkLocalAddress || a.isLoopbackAddress ||
            a.address.size == 16 && (a.address[0].toInt() and 0xFE) == 0xFC

    private fun handle(socket: Socket) {
        // Each read waits at most 15 seconds, so a stalled client frees its thread through a
        // timeout exception that the runCatching in start absorbs.
        socket.soTimeout = 15_000
        val out = socket.getOutputStream()
        // Checked before anything is read; other peers get a 403.
        if (!fromHomeNetwork(socket.inetAddress)) {
            respond(out, 403, "text/plain", "Only devices on the same network")
            return
        }
        val input = BufferedInputStream(socket.getInputStream())

        // A request line such as POST /send HTTP/1.1 splits into method and path.
        val request = readLine(input) ?: return
        val asked = request.split(' ')
        val method = asked.getOrElse(0) { "" }
        val path = asked.getOrElse(1) { "/" }
        var length = 0
        // Headers are read up to the blank line; only Content-Length is used, and a missing or
        // non-numeric value means an empty body.
        while (true) {
            val line = readLine(input) ?: return
            if (line.isEmpty()) break
            if (line.startsWith("content-length:", true)) {
                length = line.substringAfter(':').trim().toIntOrNull() ?: 0
            }
        }
        // Checked before the buffer is allocated.
        if (length > 64 * 1024) {
            respond(out, 413, "text/plain", "Too long")
            return
        }
        val body = ByteArray(length)
        var read = 0
        // Stops early if the stream ends before length bytes arrive.
        while (read < length) {
            val n = input.read(body, read, length - read)
            if (n < 0) break
            read += n
        }
        val text = body.decodeToString()
        val route = path.substringBefore('?')
        // With no query this yields one empty name mapped to an empty value, which no route reads.
        val params = path.substringAfter('?', "").split('&').associate { pair ->
            val name = pair.substringBefore('=')
            URLDecoder.decode(name, "UTF-8") to URLDecoder.decode(pair.substringAfter('=', ""), "UTF-8")
        }

        when {
            method == "GET" && (route == "/" || route == "/index.html") -> {
                // The page is read from the app's assets on each request.
                val page = App.context.assets.open("phone/index.html").use { it.readBytes().decodeToString() }
                respond(out, 200, "text/html; charset=utf-8", page)
            }
            method == "POST" && route == "/send" -> send(out, text)
            method == "GET" && route == "/status" ->
                status(out, params["code"].orEmpty(), params["ids"].orEmpty())
            else -> respond(out, 404, "text/plain", "Not found")
        }
    }

    private fun send(out: OutputStream, body: String) {
        val json = runCatching { JSONObject(body) }.getOrNull()
        if (json == null) {
            json(out, 400, JSONObject().put("error", "Bad request"))
            return
        }
        // checkCode sets wrong to 0 when it swaps the code, and rejections during the lockout add
        // no strike, so a failure with wrong at 0 means the lockout message.
        if (!checkCode(json.optString("code"))) {
            json(out, 403, JSONObject().put("error",
                if (wrong == 0) "Too many wrong codes: wait half a minute, then use the new code on the TV"
                else "Wrong code: use the 4 digits shown on the TV"))
            return
        }
        // Blank lines drop out, duplicates collapse, and at most 20 links are kept.
        val links = json.optString("text").split(Regex("\\r?\\n"))
            .map { it.trim().trim('"', '\'', '<', '>') }
            .filter { it.isNotEmpty() }
            .distinct()
            .take(20)
        if (links.isEmpty()) {
            json(out, 400, JSONObject().put("error", "Paste a link first"))
            return
        }
        // classify runs here, so each item already has its kind when the phone's reply lists it.
        val items = links.map { Received(id = nextId++, text = it, kind = classify(it)) }
        val latch = CountDownLatch(1)
        // received is Compose state and is changed on the main thread; the latch waits up to two
        // seconds so the next status poll can find the items, and the reply goes out even if that
        // wait times out.
        main.post { received.addAll(0, items); latch.countDown() }
        latch.await(2, TimeUnit.SECONDS)
        json(out, 200, JSONObject().put("items", JSONArray(items.map { item ->
            JSONObject().put("id", item.id).put("text", item.text).put("kind", item.kind.label)
        })))
    }

    private fun status(out: OutputStream, code: String, ids: String) {
        if (!checkCode(code)) {
            json(out, 403, JSONObject().put("error", "Wrong code"))
            return
        }
        // ids arrives as a comma list such as 3,4,5; parts that are not numbers are skipped.
        val want = ids.split(',').mapNotNull { it.toIntOrNull() }.toSet()
        // Copies the list before filtering it by id.
        val now = received.toList().filter { it.id in want }
        json(out, 200, JSONObject().put("items", JSONArray(now.map { item ->
            JSONObject().put("id", item.id).put("state", item.state).put("message", item.message ?: "")
        })))
    }

    /** Compares in constant time, counts strikes, and swaps the code and locks out after five. */
    @Synchronized
    private fun checkCode(given: String): Boolean {
        // During the lockout every code fails, the new one included, and no strike is counted.
        if (SystemClock.elapsedRealtime() < lockedUntil) return false
        // isEqual takes the same time wherever the bytes differ; the phone's value is trimmed, so
        // " 0042 " matches 0042.
        val same = MessageDigest.isEqual(given.trim().toByteArray(), code.toByteArray())
        if (same) return true
        wrong += 1
        if (wrong >= MAX_WRONG) {
            val fresh = newCode()
            // code is Compose state read by the UI, so the new value is posted to the main thread;
            // the direct assignment makes later checks on this thread use it at once.
            main.post { code = fresh }
            code = fresh
            wrong = 0
            lockedUntil = SystemClock.elapsedRealtime() + LOCKOUT_MS
        }
        return false
    }

    /**
     * Reads bytes up to a newline and drops a trailing carriage return. End of stream with nothing
     * read gives null, and a line over 8 KiB also gives null, so handle drops the connection. Each
     * byte becomes one char, which fits ASCII header text.
     */
    private fun readLine(input: BufferedInputStream): String? {
        val line = StringBuilder()
        while (true) {
            val byte = input.read()
            if (byte < 0) return line.toString().ifEmpty { null }
            if (byte == '\n'.code) return line.toString().trimEnd('\r')
            line.append(byte.toChar())
            if (line.length > 8 * 1024) return null
        }
    }

    private fun json(out: OutputStream, code: Int, body: JSONObject) =
        respond(out, code, "application/json; charset=utf-8", body.toString())

    private fun respond(out: OutputStream, code: Int, type: String, body: String) {
        val bytes = body.toByteArray(Charsets.UTF_8)
        // Reason phrases for the codes this server sends; any other code gets "Error".
        val reason = when (code) {
            200 -> "OK"; 400 -> "Bad Request"; 403 -> "Forbidden"; 404 -> "Not Found"
            413 -> "Payload Too Large"
            else -> "Error"
        }
        // Content-Length is the UTF-8 byte count, not the character count, so non-ASCII bodies are
        // framed correctly.
        out.write(
            ("HTTP/1.1 $code $reason\r\n" +
                "Content-Type: $type\r\n" +
                "Content-Length: ${bytes.size}\r\n" +
                "Cache-Control: no-store\r\n" +
                "X-Content-Type-Options: nosniff\r\n" +
                "Connection: close\r\n\r\n").toByteArray(Charsets.UTF_8),
        )
        out.write(bytes)
        out.flush()
    }
}

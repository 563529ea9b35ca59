package io.github.zenvevio.cloudstream

import android.content.Context

import com.elvarex.cloudstream3.app
import com.elvarex.cloudstream3.utils.ExtractorLink
import com.elvarex.cloudstream3.utils.ExtractorLinkType

import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.URLDecoder
import java.net.URLEncoder
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

import okhttp3.Request

import org.libtorrent4j.Priority
import org.libtorrent4j.SessionHandle
import org.libtorrent4j.SessionManager
import org.libtorrent4j.SessionParams
import org.libtorrent4j.SettingsPack
import org.libtorrent4j.TcpEndpoint
import org.libtorrent4j.TorrentFlags
import org.libtorrent4j.TorrentHandle
import org.libtorrent4j.TorrentInfo

/** Plays torrents: libtorrent downloads the chosen file while a local http server hands it out.
 *
 * The file is read as it arrives instead of after it finishes: each read is mapped to a
 * piece, that piece gets a deadline, and once it's here it's served. The file on disk is the
 * store; it's deleted when the last torrent is closed. */
object Torrents {

    // config
    fun isTorrent(link: ExtractorLink) =
        link.type == ExtractorLinkType.MAGNET || link.type == ExtractorLinkType.TORRENT ||
        link.url.startsWith("magnet:")

    /** Open trackers added to every magnet. */
    private val DEFAULT_TRACKERS = listOf(
        "udp://tracker.opentrackr.org:1337/announce",
        "udp://open.stealth.si:80/announce",
        "udp://tracker.torrent.eu.org:451/announce",
        "udp://exodus.desync.com:6969/announce",
        "udp://open.demonii.com:1337/announce",
    )

    /** Url-decoded values of the query parameter `name` in `uri`. */
    private fun params(uri: String, name: String): List<String> =
        uri.substringAfter('?', "").split('&')
            .filter { it.substringBefore('=').equals(name, true) }
            .map { URLDecoder.decode(it.substringAfter('=', ""), "UTF-8") }
    private fun param(uri: String, name: String): String? = params(uri, name).firstOrNull()

    private val videoExt = setOf("mkv", "mp4", "m4v", "avi", "mov", "webm", "ts", "m2ts", "wmv", "flv", "mpg", "mpeg")

    private class Open(val key: String, val handle: TorrentHandle, val info: TorrentInfo, val file: Int,
               val path: File, val size: Long) {
        @Volatile var closed = false
    }
    /** Progress shown to the user while a torrent loads or plays */
    data class Status(val phase: String, val peers: Int, val bytesPerSecond: Int, val ready: Float)
    private val open = ConcurrentHashMap<String, Open>()

    /** replaces the default download folder when set */
    @Volatile internal var dirOverride: File? = null
    /** listen interfaces handed to libtorrent when set */
    @Volatile internal var listenOverride: String? = null

    // session
    @Volatile private var session: SessionManager? = null
    /** Opens still under way; the session stays while there are any. */
    private var opening = 0
    private var server: ServerSocket? = null
    private val pool = Executors.newCachedThreadPool { r -> Thread(r, "torrent-http").apply { isDaemon = true } }

    // options
    private val prefs get() = App.context.getSharedPreferences("torrents", Context.MODE_PRIVATE)
    var enabled: Boolean get() = prefs.getBoolean("enabled", false)
        set(value) { prefs.edit().putBoolean("enabled", value).apply(); if (!value) closeAll() }
    var uploadLimitKb: Int
        get() = runCatching { prefs.getInt("upload_kb", 100) }.getOrDefault(100)
        set(value) { prefs.edit().putInt("upload_kb", value).apply()
            session?.uploadRateLimit(value * 1024) }

    private val dir get() = (dirOverride ?: File(App.context.cacheDir, "torrents")).also { it.mkdirs() }


    /** `name` is optional, `trackers` are added to the default ones,
     *  a negative `fileIdx` is left out. */
    fun magnet(infoHash: String, name: String?, trackers: List<String>, fileIdx: Int?): String = buildString {
        append("magnet:?xt=urn:btih:").append(infoHash.lowercase())
        name?.takeIf { it.isNotBlank() }?.let { append("&dn=").append(URLEncoder.encode(it, "UTF-8")) }
        for (tracker in (trackers + DEFAULT_TRACKERS).distinct())
            append("&tr=").append(URLEncoder.encode(tracker, "UTF-8"))
        fileIdx?.takeIf { it >= 0 }?.let { append("&fileIdx=").append(it) }
    }

    // Start
    @Synchronized private fun session(): SessionManager {
        var s = session
        if (s == null) {
            s = SessionManager()
            val pack = SettingsPack()
                .uploadRateLimit(uploadLimitKb * 1024)
                .activeDownloads(4)
            listenOverride?.let { pack.listenInterfaces(it) }
            s.start(SessionParams(pack))
            session = s
        }
        return s
    }
    internal fun listenPort(): Int = session().swig().listen_port()

    /** Bring the torrent up and return url on our local server - playable once this returns. */
    suspend fun open(uri: String, onStatus: (Status) -> Unit = {}): String = withContext(Dispatchers.IO) {
        // Counted while it runs, so closing another stream leaves the session it uses running.
        synchronized(this@Torrents) { opening++ }
        try {
            val s = session()
            onStatus(Status("Looking for people sharing it…", 0, 0, 0f))

            // 1) Get the torrent's metadata
            val metadata = if (uri.startsWith("magnet:"))
                TorrentInfo.bdecode(s.fetchMagnet(uri, 90, dir)
                    ?: throw IOException("No one is sharing this torrent right now (no peers found in 90 s)"))
            else
                TorrentInfo.bdecode(app.baseClient.newCall(Request.Builder().url(uri).build())
                    .execute().use {
                        if (!it.isSuccessful) throw IOException("The .torrent file didn't download (HTTP ${it.code})")
                        it.body.bytes()
                    })

            // 2) Already open: serve it again
            val hash = metadata.infoHash().toHex()
            open[hash]?.let { if (!it.closed) return@withContext url(hash) }

            // 3) The file to play is the one indexed in the url, else the biggest video file,
            //    else the biggest file
            val files = metadata.files()
            val videos = (0 until files.numFiles()).filter {
                files.fileName(it).substringAfterLast('.').lowercase() in videoExt }
            val file = param(uri, "fileIdx")?.toIntOrNull()?.takeIf { it in 0 until files.numFiles() }
                ?: videos.maxByOrNull { files.fileSize(it) }
                ?: (0 until files.numFiles()).maxBy { files.fileSize(it) }

            // 4) download only that file
            val priorities = Array(files.numFiles()) {
                if (it == file) Priority.TOP_PRIORITY else Priority.IGNORE }
            // peers passed in the url as host:port
            val peers = params(uri, "x.pe")
                .mapNotNull { it.substringAfterLast(':').toIntOrNull()
                    ?.let { port -> TcpEndpoint(it.substringBeforeLast(':'), port) } }
            s.download(metadata, dir, null, priorities, peers.ifEmpty { null },
                TorrentFlags.SEQUENTIAL_DOWNLOAD)
            val handle = s.find(metadata.infoHash()) ?: throw IOException("The torrent couldn't be started")
            handle.prioritizeFiles(priorities)

            // 5) Let's go
            val o = Open(hash, handle, metadata, file, File(dir, files.filePath(file)), files.fileSize(file))
            open[hash] = o

            // the stream counts as ready once the first few MB and the file's last piece are here
            val span = pieces(o, 0L, o.size - 1L)
            val head = (span.first..span.second).take(
                maxOf(2, 4_194_304 / metadata.pieceLength())).toList()
            val tail = listOf(span.second)
            (head + tail).forEachIndexed { i, piece ->
                handle.piecePriority(piece, Priority.TOP_PRIORITY)
                // The deadlines make libtorrent prioritise it as being more urgent
                handle.setPieceDeadline(piece, 500 + i * 200) }
            val gate = (head + tail).distinct()

            var since = System.currentTimeMillis(); var best = 0
            // A torrent that fails or is cancelled while buffering is closed, as no close call could find it.
            try {
                while (!o.closed) {
                    val have = gate.count { handle.havePiece(it) }
                    val status = handle.status()
                    onStatus(Status("Buffering", status.numPeers(), status.downloadRate(),
                        have.toFloat() / gate.size))
                    if (have == gate.size) return@withContext url(hash)
                    // nothing new for 2 minutes: give up
                    if (have > best) { best = have; since = System.currentTimeMillis() }
                    if (System.currentTimeMillis() - since > 120_000)
                        throw IOException(
                            if (status.numPeers() == 0) "No one is sharing this torrent right now"
                            else "This torrent is too slow to play (${status.numPeers()} peers)")
                    delay(400)
                }
            } catch (e: Throwable) { close(hash); throw e }
            throw IOException("Stopped")
        } finally {
            // A stop that close() put off while this was opening happens now.
            synchronized(this@Torrents) { opening-- }
            if (open.isEmpty()) stopSession()
        }
    }

    fun status(uri: String): Status? {
        val o = open.values.firstOrNull { uri.contains(it.key, true) } ?: return null
        val s = o.handle.status()
        return Status("Playing", s.numPeers(), s.downloadRate(), s.progress())
    }

    fun close(uri: String) {
        val o = open.values.firstOrNull { uri.contains(it.key, true) || uri.endsWith("/" + it.key) }
            ?: return
        o.closed = true; open.remove(o.key)
        runCatching { session?.remove(o.handle, SessionHandle.DELETE_FILES) }
        if (open.isEmpty()) stopSession()
    }
    fun closeAll() { open.keys.toList().forEach(::close) }
    /** closes every torrent and stops libtorrent */
    @Synchronized internal fun shutdown() {
        closeAll(); runCatching { session?.stop() }; session = null
    }

    @Synchronized private fun stopSession() {
        if (opening > 0) return
        val s = session ?: return
        session = null
        Thread { runCatching { s.stop() }; dir.listFiles()?.forEach { it.deleteRecursively() } }.start()
    }

    // local http server
    /** Which pieces of the file a byte span touches. */
    private fun pieces(o: Open, from: Long, to: Long): Pair<Int, Int> {
        val a = o.info.mapFile(o.file, from, 1).piece()
        val b = o.info.mapFile(o.file, to.coerceAtLeast(0), 1).piece()
        return a to b
    }

    @Synchronized private fun url(key: String): String {
        val s = server ?: ServerSocket(0, 16, InetAddress.getByName("127.0.0.1")).also { socket ->
            server = socket
            Thread({ while (!socket.isClosed) {
                val client = runCatching { socket.accept() }.getOrNull() ?: break
                pool.execute { runCatching { serve(client) }; runCatching { client.close() } }
            } }, "torrent-server").apply { isDaemon = true }.start()
        }
        return "http://127.0.0.1:" + s.localPort + "/" + key
    }

    private fun serve(socket: Socket) {
        socket.soTimeout = 60_000
        val input = socket.getInputStream().bufferedReader(Charsets.ISO_8859_1)
        val request = input.readLine() ?: return
        var range: String? = null
        while (true) { val line = input.readLine() ?: break; if (line.isEmpty()) break
            if (line.startsWith("Range:", true)) range = line.substringAfter(':').trim() }
        val (method, path) = request.split(' ').let { it.getOrElse(0) { "" } to it.getOrElse(1) { "" } }
        val out = socket.getOutputStream()
        val o = open[path.substringAfter("/", "").substringBefore('?')]
        if (o == null || o.closed) {
            out.write("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".toByteArray())
            return
        }

        val size = o.size
        val wanted = range?.let { Regex("bytes=(\\d*)-(\\d*)").find(it) }
        val from = wanted?.groupValues?.get(1)?.toLongOrNull() ?: 0L
        val to = wanted?.groupValues?.get(2)?.toLongOrNull() ?: (size - 1)
        val end = to.coerceAtMost(size - 1)
        if (from >= size) {
            out.write("HTTP/1.1 416 Range Not Satisfiable\r\nContent-Range: bytes */$size\r\nConnection: close\r\n\r\n".toByteArray())
            return
        }
        val type = when (o.path.extension.lowercase()) { "mp4", "m4v", "mov" -> "video/mp4"
            "webm" -> "video/webm"; "avi" -> "video/x-msvideo"; else -> "video/x-matroska" }
        val length = end - from + 1L
        val head = StringBuilder(if (wanted != null) "HTTP/1.1 206 Partial Content\r\n" else "HTTP/1.1 200 OK\r\n")
            .append("Content-Type: $type\r\nAccept-Ranges: bytes\r\nContent-Length: $length\r\nConnection: close\r\n")
        if (wanted != null) head.append("Content-Range: bytes $from-$end/$size\r\n")
        out.write(head.append("\r\n").toString().toByteArray())
        if (method == "HEAD") return

        val buffer = ByteArray(65_536)
        var position = from
        var reader: RandomAccessFile? = null
        try { while (position <= end) {
            // where this byte is: which piece and where inside it (a torrent is one long
            // piece stream across several files and our own file isn't at 0, so the
            // offset has to be translated, not used as-is.)
            val slice = o.info.mapFile(o.file, position, 1)
            waitFor(o, slice.piece()) // block until the piece is here
            val inPiece = (o.info.files().pieceSize(slice.piece()) - slice.start()).toLong()
            val chunk = minOf(inPiece, minOf(end - position + 1, 65_536L)).toInt()
            if (reader == null) reader = RandomAccessFile(o.path, "r")
            reader.seek(position); reader.readFully(buffer, 0, chunk)
            out.write(buffer, 0, chunk); position += chunk
        }; out.flush() } finally { runCatching { reader?.close() } }
    }

    /** Gives this piece and the eight after it deadlines, then blocks until it's here
     * (or the torrent is closed, or 90 s pass). */
    private fun waitFor(o: Open, piece: Int) {
        if (o.handle.havePiece(piece)) return
        val last = o.info.numPieces() - 1
        for (n in 0 until 9) if (piece + n <= last)
            o.handle.setPieceDeadline(piece + n, 300 + n * 300)
        val started = System.currentTimeMillis()
        while (!o.handle.havePiece(piece)) { if (o.closed) throw IOException("closed")
            if (System.currentTimeMillis() - started > 90_000) throw IOException("piece $piece didn't arrive")
            Thread.sleep(80) }
    }
}

// Stand-in for libtorrent4j (no registry serves its natives for the JVM): only the members Torrents.kt calls.
// A session fetches a torrent's metadata and pieces by info-hash from the swarm stand-in at setting cs.swarm,
// checks each piece against the info's SHA-1, writes it into the save directory (deadlined pieces first, then
// by priority in piece order) and reports it through havePiece and status().
package org.libtorrent4j

import java.io.File
import java.io.RandomAccessFile
import java.net.URL
import java.net.URLDecoder
import java.security.MessageDigest

enum class Priority { IGNORE, LOW, TWO, THREE, DEFAULT, FIVE, SIX, TOP_PRIORITY }

class SettingsPack {
    internal var upload = 0
    internal var listen = "0.0.0.0:6881"
    fun uploadRateLimit(value: Int) = apply { upload = value }
    /**
     * The value is ignored here; libtorrent4j sets the session's active_downloads limit with it.
     */
    fun activeDownloads(value: Int) = this
    fun listenInterfaces(value: String) = apply { listen = value }
}

class SessionParams(internal val settings: SettingsPack)
class TcpEndpoint(val address: String, val port: Int)
class Flag
object TorrentFlags { @JvmField val SEQUENTIAL_DOWNLOAD = Flag() }
object SessionHandle { @JvmField val DELETE_FILES = Flag() }

class Sha1Hash(private val bytes: ByteArray) {
    fun toHex() = bytes.joinToString("") { "%02x".format(it) }
    override fun equals(other: Any?) = other is Sha1Hash && other.toHex() == toHex()
    override fun hashCode() = toHex().hashCode()
}

class PeerRequest(private val piece: Int, private val start: Int, private val length: Int) {
    fun piece() = piece
    fun start() = start
    fun length() = length
}

/** A single-file torrent's one file has no [paths] entry of its own: its path is the torrent's name. */
class FileStorage(private val name: String, private val paths: List<String>, private val sizes: List<Long>,
                  private val pieceLength: Int, private val single: Boolean) {
    internal val offsets = sizes.runningFold(0L) { sum, size -> sum + size }
    fun numFiles() = paths.size
    fun fileName(index: Int) = paths[index].substringAfterLast('/')
    fun fileSize(index: Int) = sizes[index]
    fun filePath(index: Int) = if (single) name else "$name/${paths[index]}"
    fun pieceSize(index: Int) = minOf(pieceLength.toLong(), offsets.last() - index.toLong() * pieceLength).toInt()
}

class TorrentInfo private constructor(private val info: Map<String, Any>, private val hash: Sha1Hash) {
    private val list = info["files"] as List<*>? ?: listOf(mapOf("path" to listOf(info["name"]), "length" to info["length"]))
    private val files = FileStorage(str(info["name"]),
        list.map { f -> ((f as Map<*, *>)["path"] as List<*>).joinToString("/") { str(it) } },
        list.map { (it as Map<*, *>)["length"] as Long }, pieceLength(), info["files"] == null)
    internal val hashes = info["pieces"] as ByteArray
    fun files() = files
    fun pieceLength() = (info["piece length"] as Long).toInt()
    fun numPieces() = hashes.size / 20
    fun infoHash() = hash
    fun mapFile(file: Int, offset: Long, size: Int): PeerRequest {
        val at = files.offsets[file] + offset
        return PeerRequest((at / pieceLength()).toInt(), (at % pieceLength()).toInt(), size)
    }

    companion object {
        /** Reads a .torrent file: a bencoded dictionary whose `info` is hashed as it was sent. */
        @Suppress("UNCHECKED_CAST")
        @JvmStatic fun bdecode(data: ByteArray): TorrentInfo {
            val reader = Bencode(data)
            val top = reader.read() as Map<*, *>
            return TorrentInfo(top["info"] as Map<String, Any>, Sha1Hash(MessageDigest.getInstance("SHA-1").digest(reader.infoBytes)))
        }
        private fun str(value: Any?) = String(value as ByteArray)
    }
}

/** Bencoding: integers, byte strings, lists and dictionaries; keeps the bytes of the `info` value. */
private class Bencode(private val data: ByteArray) {
    private var at = 0
    var infoBytes = ByteArray(0)
    fun read(): Any = when (data[at].toInt().toChar()) {
        'i' -> until('e').toLong()
        'l' -> { at++; buildList { while (data[at] != 'e'.code.toByte()) add(read()) }.also { at++ } }
        'd' -> { at++; buildMap<String, Any> { while (data[at] != 'e'.code.toByte()) {
            val key = String(read() as ByteArray); val from = at
            put(key, read()); if (key == "info") infoBytes = data.copyOfRange(from, at) } }.also { at++ } }
        else -> until(':').toInt().let { n -> data.copyOfRange(at, at + n).also { at += n } }
    }
    private fun until(end: Char): String {
        if (data[at] == 'i'.code.toByte()) at++
        val from = at
        while (data[at] != end.code.toByte()) at++
        return String(data, from, at++ - from)
    }
}

class TorrentStatus(private val peers: Int, private val rate: Int, private val progress: Float) {
    fun numPeers() = peers
    fun downloadRate() = rate
    fun progress() = progress
}

class TorrentHandle internal constructor(private val swarm: String, internal val info: TorrentInfo, private val dir: File,
                                         private val filePriorities: Array<Priority>) {
    private val have = BooleanArray(info.numPieces())
    private val priorities = Array(info.numPieces()) { Priority.DEFAULT }
    private val deadlines = HashMap<Int, Long>()
    @Volatile private var peers = 0
    private val received = ArrayDeque<Pair<Long, Int>>()
    @Volatile internal var removed = false

    init { prioritizeFiles(filePriorities); Thread({ download() }, "torrent-stand-in").apply { isDaemon = true }.start() }

    fun havePiece(piece: Int) = synchronized(this) { have[piece] }
    @Synchronized fun piecePriority(piece: Int, priority: Priority) { priorities[piece] = priority }
    @Synchronized fun setPieceDeadline(piece: Int, ms: Int) { deadlines[piece] = System.currentTimeMillis() + ms }

    /** A piece takes the highest priority of the files it touches. */
    @Synchronized fun prioritizeFiles(files: Array<Priority>) {
        files.copyInto(filePriorities)
        val o = info.files().offsets
        for (p in priorities.indices) priorities[p] = files.indices
            .filter { o[it] < (p + 1L) * info.pieceLength() && o[it + 1] > p.toLong() * info.pieceLength() }
            .maxOfOrNull { files[it] } ?: Priority.IGNORE
    }

    @Synchronized fun status(): TorrentStatus {
        val now = System.currentTimeMillis()
        while (received.isNotEmpty() && received.first().first < now - 1000) received.removeFirst()
        val wanted = priorities.indices.filter { priorities[it] != Priority.IGNORE }
        // Progress here is the share of wanted pieces held, counted by piece rather than by byte
        // as in libtorrent, and the download rate is the bytes of pieces finished within the last
        // second.
        return TorrentStatus(peers, received.sumOf { it.second }, wanted.count { have[it] }.toFloat() / wanted.size.coerceAtLeast(1))
    }

    /** The next piece: the earliest deadline, else the highest priority, lowest index first. */
    @Synchronized private fun next(): Int? = deadlines.entries.filter { !have[it.key] }.minByOrNull { it.value }?.key
        ?: priorities.indices.filter { !have[it] && priorities[it] != Priority.IGNORE }.maxWithOrNull(compareBy<Int> { priorities[it] }.thenByDescending { it })

    private fun download() {
        while (!removed) {
            val piece = next() ?: run { Thread.sleep(100); null } ?: continue
            val bytes = runCatching { URL("$swarm/${info.infoHash().toHex()}/piece/$piece").readBytes() }.getOrNull()
            val sha1 = MessageDigest.getInstance("SHA-1").digest(bytes ?: ByteArray(0))
            if (bytes == null || !sha1.contentEquals(info.hashes.copyOfRange(piece * 20, piece * 20 + 20))) {
                peers = 0; Thread.sleep(500); continue
            }
            // numPeers() is only 0 or 1 here, set by whether the last piece fetch passed its hash
            // check; libtorrent counts the peers actually connected.
            peers = 1
            write(piece, bytes)
            synchronized(this) { have[piece] = true; deadlines.remove(piece); received.add(System.currentTimeMillis() to bytes.size) }
        }
    }

    /** Writes the parts of a piece that fall in wanted files, each at its place in its file. */
    private fun write(piece: Int, bytes: ByteArray) {
        val files = info.files(); val o = files.offsets
        val start = piece.toLong() * info.pieceLength()
        for (f in 0 until files.numFiles()) {
            val from = maxOf(start, o[f]); val to = minOf(start + bytes.size, o[f + 1])
            if (from >= to || filePriorities[f] == Priority.IGNORE) continue
            val file = File(dir, files.filePath(f)).also { it.parentFile?.mkdirs() }
            RandomAccessFile(file, "rw").use { it.seek(from - o[f]); it.write(bytes, (from - start).toInt(), (to - from).toInt()) }
        }
    }
}

class SessionManager {
    private val torrents = HashMap<Sha1Hash, Pair<TorrentHandle, File>>()
    private var listen = "0.0.0.0:6881"
    private var upload = 0
    private val swarm get() = System.getProperty("cs.swarm")

    fun start(params: SessionParams) { listen = params.settings.listen; upload = params.settings.upload }
    /**
     * The limit is only stored; this stub never uploads anything.
     */
    fun uploadRateLimit(value: Int) { upload = value }
    fun swig() = Swig(listen.substringAfterLast(':').toIntOrNull() ?: 0)
    class Swig(private val port: Int) { fun listen_port() = port }

    /** The bencoded .torrent of a magnet's info-hash, when the swarm shares it and it matches the hash; else null. */
    fun fetchMagnet(uri: String, timeout: Int, dir: File): ByteArray? {
        val hash = uri.substringAfter("xt=urn:btih:").substringBefore('&').let { URLDecoder.decode(it, "UTF-8") }.lowercase()
        val info = runCatching { URL("$swarm/$hash/info").readBytes() }.getOrNull() ?: return null
        val torrent = "d4:info".toByteArray() + info + "e".toByteArray()
        return torrent.takeIf { TorrentInfo.bdecode(it).infoHash().toHex() == hash }
    }

    @Synchronized fun download(ti: TorrentInfo, saveDir: File, resumeFile: File?, priorities: Array<Priority>?,
                               peers: List<TcpEndpoint>?, flags: Flag) {
        if (ti.infoHash() in torrents) return
        val files = priorities ?: Array(ti.files().numFiles()) { Priority.DEFAULT }
        torrents[ti.infoHash()] = TorrentHandle(swarm, ti, saveDir, files.copyOf()) to saveDir
    }

    @Synchronized fun find(hash: Sha1Hash): TorrentHandle? = torrents[hash]?.first

    @Synchronized fun remove(handle: TorrentHandle, flags: Flag) {
        val (h, dir) = torrents.remove(handle.info.infoHash()) ?: return
        h.removed = true
        if (flags === SessionHandle.DELETE_FILES) File(dir, handle.info.files().filePath(0).substringBefore('/')).deleteRecursively()
    }

    @Synchronized fun stop() { torrents.values.forEach { it.first.removed = true }; torrents.clear() }
}

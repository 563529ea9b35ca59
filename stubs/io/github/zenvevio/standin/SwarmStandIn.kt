// Stand-in for a BitTorrent swarm (setting cs.swarm), from stubs/data/swarm.json: each torrent's metadata and its pieces by info-hash.
package io.github.zenvevio.standin

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.MessageDigest
import kotlin.math.PI
import kotlin.math.sin

/**
 * `/{infoHash}/info` answers the torrent's bencoded info dictionary, `/{infoHash}/piece/{n}` its
 * piece n, each taking as long as the data's `rate` in bytes a second gives it; an info-hash no
 * torrent has is a 404. A torrent's files are the data's `text` or a WAV of `seconds` of a `tone`
 * (8 kHz mono 16-bit PCM), laid end to end and cut into `pieceLength` pieces.
 */
class SwarmStandIn : StandInServer("swarm", "cs.swarm", "stubs/data/swarm.json") {
    private class Torrent(val info: ByteArray, val content: ByteArray, val pieceLength: Int)
    private var built: Pair<String, Map<String, Torrent>>? = null

    override fun handle(request: Request): Response? {
        val text = dataText()
        val torrents = built?.takeIf { it.first == text }?.second
            ?: build(ObjectMapper().readTree(text)).also { built = text to it }
        val parts = request.path.trim('/').split('/')
        val t = torrents[parts[0].lowercase()] ?: return null
        return when (parts.getOrNull(1)) {
            "info" -> Response("", type = "application/x-bittorrent", bytes = t.info)
            "piece" -> parts.getOrNull(2)?.toIntOrNull()?.takeIf { it >= 0 && it * t.pieceLength.toLong() < t.content.size }?.let { n ->
                val piece = t.content.copyOfRange(n * t.pieceLength, minOf((n + 1) * t.pieceLength, t.content.size))
                ObjectMapper().readTree(text).path("rate").asLong().takeIf { it > 0 }?.let { Thread.sleep(piece.size * 1000L / it) }
                Response("", type = "application/octet-stream", bytes = piece)
            }
            else -> null
        }
    }

    /** Each torrent of the data by the hex SHA-1 of its info dictionary. */
    private fun build(data: JsonNode): Map<String, Torrent> = data.path("torrents").associate { t ->
        val pieceLength = data.path("pieceLength").asInt()
        val files = t.path("files").map { f -> f.path("path").asText() to (f.get("text")?.asText()?.toByteArray() ?: wav(f.path("seconds").asInt(), f.path("tone").asDouble())) }
        val content = files.fold(ByteArray(0)) { all, f -> all + f.second }
        val sha1 = { b: ByteArray -> MessageDigest.getInstance("SHA-1").digest(b) }
        val pieces = (0 until (content.size + pieceLength - 1) / pieceLength)
            .fold(ByteArray(0)) { all, n -> all + sha1(content.copyOfRange(n * pieceLength, minOf((n + 1) * pieceLength, content.size))) }
        // Keys in sorted order, as bencoding wants.
        val info = ByteArrayOutputStream().apply {
            write("d5:filesl".toByteArray())
            files.forEach { (path, bytes) -> write("d6:lengthi${bytes.size}e4:pathl${str(path)}ee".toByteArray()) }
            write("e4:name${str(t.path("name").asText())}12:piece lengthi${pieceLength}e6:pieces${pieces.size}:".toByteArray())
            write(pieces); write('e'.code)
        }.toByteArray()
        sha1(info).joinToString("") { "%02x".format(it) } to Torrent(info, content, pieceLength)
    }

    private fun str(s: String) = s.toByteArray().size.toString() + ":" + s

    private fun wav(seconds: Int, tone: Double): ByteArray {
        val samples = seconds * 8000
        val b = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN).put("RIFF".toByteArray()).putInt(36 + samples * 2)
            .put("WAVEfmt ".toByteArray()).putInt(16).putShort(1).putShort(1).putInt(8000).putInt(16000).putShort(2).putShort(16)
            .put("data".toByteArray()).putInt(samples * 2)
        for (i in 0 until samples) b.putShort((sin(2 * PI * tone * i / 8000) * 2000).toInt().toShort())
        return b.array()
    }
}

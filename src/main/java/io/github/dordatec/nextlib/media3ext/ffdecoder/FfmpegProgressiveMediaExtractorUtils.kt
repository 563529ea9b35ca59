/*
 * Converts codec private data from the demuxer into the shapes Media3 expects: Vorbis headers
 * split into initialization entries, and length-prefixed NAL units rewritten with four-byte start
 * codes. Both throw IOException on malformed or oversized input.
 */
package io.github.dordatec.nextlib.media3ext.ffdecoder

import java.io.ByteArrayOutputStream
import java.io.IOException

internal fun vorbisInitialization(extra: ByteArray): List<ByteArray> {
    if (extra.firstOrNull() != 2.toByte()) throw IOException("Invalid Vorbis private data")
    var position = 1
    // Reads one laced length: each 0xFF byte adds 255 and continues, so bytes FF 10 give 271;
    // running out of bytes throws.
    fun length(): Int {
        var total = 0
        while (position < extra.size) {
            val value = extra[position++].toInt() and 0xFF
            total += value
            if (value != 0xFF) return total
        }
        throw IOException("Truncated Vorbis header lengths")
    }
    val ident = length()
    val comment = length()
    // Both header lengths must be positive, the setup header must be non-empty, and each header
    // must begin with the type byte the code expects (1, 3, 5).
    if (ident <= 0 || comment <= 0 || ident.toLong() + comment >= extra.size - position ||
        extra[position] != 1.toByte() || extra[position + ident] != 3.toByte() ||
        extra[position + ident + comment] != 5.toByte()
    ) throw IOException("Invalid Vorbis headers")
    // The first and third headers are returned; the middle comment header is skipped.
    return listOf(
        extra.copyOfRange(position, position + ident),
        extra.copyOfRange(position + ident + comment, extra.size),
    )
}

internal fun annexB(bytes: ByteArray, lengthSize: Int): ByteArray {
    if (lengthSize !in 1..4) throw IOException("Invalid NAL length size")
    val output = ByteArrayOutputStream(bytes.size)
    var input = 0
    while (input < bytes.size) {
        if (bytes.size - input < lengthSize) throw IOException("Truncated NAL length")
        // Lengths are read big-endian; example with lengthSize 4: bytes 00 00 00 02 AA BB become
        // 00 00 00 01 AA BB.
        val length = (0 until lengthSize).fold(0L) { value, _ -> (value shl 8) or (bytes[input++].toLong() and 0xFF) }
        if (length > bytes.size - input) throw IOException("Truncated NAL unit")
        // Output is capped at 32 MiB, counting each added start code.
        if (output.size() + length + 4 > 32 * 1024 * 1024) throw IOException("Oversized Annex B sample")
        output.write(byteArrayOf(0, 0, 0, 1))
        output.write(bytes, input, length.toInt())
        input += length.toInt()
    }
    return output.toByteArray()
}

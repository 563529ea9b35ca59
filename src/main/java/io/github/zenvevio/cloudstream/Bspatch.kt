/*
 * Applies a BSDIFF40 patch to an old file and writes the rebuilt file. apply reads the 32-byte
 * header: the magic, the control and diff lengths, and the new size. It then opens three bzip2
 * streams at their offsets in the patch and passes them, with the old file, to write. write loops
 * over 24-byte control triples: add diff bytes onto old bytes, copy extra bytes, then move the old
 * position. offtin decodes every header and control integer.
 */
package io.github.zenvevio.cloudstream

import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.DataInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.io.RandomAccessFile
import org.apache.commons.compress.compressors.bzip2.BZip2CompressorInputStream

// bsdiff patch applier (BSDIFF40 format). Streams from and to files using fixed-size buffers.
object Bspatch {

    /**
     * Throws IllegalArgumentException for a wrong magic, negative lengths, a damaged stream, or an
     * output whose length differs from newSize. A patch shorter than 32 bytes fails inside
     * readFully instead. Any existing out file is overwritten.
     */
    fun apply(old: File, patch: File, out: File) {
        val header = ByteArray(32)
        RandomAccessFile(patch, "r").use { it.readFully(header) }
        if (String(header, 0, 8, Charsets.US_ASCII) != "BSDIFF40") throw IllegalArgumentException("not a bsdiff patch")
        val ctrlLen = offtin(header, 8)
        val diffLen = offtin(header, 16)
        val newSize = offtin(header, 24)
        if (ctrlLen < 0 || diffLen < 0 || newSize < 0) throw IllegalArgumentException("damaged patch")

        // Three independently compressed streams: ctrl | diff | extra, each opened at its offset.
        fun open(offset: Long): DataInputStream {
            // The stream is closed here on any failure, because the caller's use only takes
            // ownership once a DataInputStream is returned.
            val s = FileInputStream(patch)
            try {
                var left = offset
                while (left > 0) {
                    val skipped = s.skip(left)
                    // skip may return less than asked, so it loops; a non-positive result means
                    // the offset lies past the end of the patch.
                    if (skipped <= 0) throw IllegalArgumentException("damaged patch")
                    left -= skipped
                }
                return DataInputStream(
                    BZip2CompressorInputStream(BufferedInputStream(s, 65536)),
                )
            } catch (e: Throwable) {
                s.close()
                throw e
            }
        }

        // Diff starts at 32 + ctrlLen and extra at 32 + ctrlLen + diffLen; e.g. ctrlLen 40 and
        // diffLen 100 open at 32, 72 and 172.
        open(32).use { ctrl ->
            open(32 + ctrlLen).use { diff ->
                open(32 + ctrlLen + diffLen).use { extra ->
                    RandomAccessFile(old, "r").use { oldRaf ->
                        BufferedOutputStream(FileOutputStream(out), 65536).use { dst ->
                            write(ctrl, diff, extra, oldRaf, dst, newSize)
                        }
                    }
                }
            }
        }
        // Checked only after use has closed dst, so all buffered bytes are flushed before the
        // length is read.
        if (out.length() != newSize) throw IllegalArgumentException("the patch didn't make a whole file")
    }

    private fun write(
        ctrl: DataInputStream,
        diff: DataInputStream,
        extra: InputStream,
        old: RandomAccessFile,
        out: OutputStream,
        newSize: Long,
    ) {
        // Seeks can push oldpos below zero or past oldSize, so each read from old is clipped to
        // the file.
        val oldSize = old.length()
        var oldpos = 0L
        var newpos = 0L
        val ctrlBuf = ByteArray(24)
        val diffBuf = ByteArray(65536)
        val oldBuf = ByteArray(65536)
        while (newpos < newSize) {
            ctrl.readFully(ctrlBuf)
            val add = offtin(ctrlBuf, 0)
            val copy = offtin(ctrlBuf, 8)
            val seek = offtin(ctrlBuf, 16)
            // Bounding add + copy by the remaining size makes newpos land exactly on newSize when
            // the loop ends.
            if (add < 0 || copy < 0 || newpos + add + copy > newSize) {
                throw IllegalArgumentException("damaged patch")
            }
            // Add block: delta bytes read from the diff stream plus old-file bytes at
            // the same offset.
            var left = add
            while (left > 0) {
                val n = minOf(left, diffBuf.size.toLong()).toInt()
                diff.readFully(diffBuf, 0, n)
                // Example: oldpos -3, n 10, oldSize 100 gives a0 0 and a1 7, so only diffBuf[3..9]
                // get old bytes added. The first three bytes pass through unchanged.
                val a0 = maxOf(oldpos, 0L)
                val a1 = minOf(oldpos + n, oldSize)
                if (a1 > a0) {
                    old.seek(a0)
                    val len = (a1 - a0).toInt()
                    old.readFully(oldBuf, 0, len)
                    for (i in 0 until len) {
                        val idx = (a0 - oldpos).toInt() + i
                        // The sum wraps modulo 256 through toByte.
                        diffBuf[idx] = (diffBuf[idx] + oldBuf[i]).toByte()
                    }
                }
                out.write(diffBuf, 0, n)
                oldpos += n
                left -= n
                newpos += n
            }
            // Copy block: raw bytes from the extra stream.
            left = copy
            while (left > 0) {
                val n = minOf(left, diffBuf.size.toLong()).toInt()
                var filled = 0
                // read may return fewer bytes than asked, so this keeps filling until n bytes
                // arrive.
                while (filled < n) {
                    val r = extra.read(diffBuf, filled, n - filled)
                    if (r <= 0) throw IllegalArgumentException("damaged patch")
                    filled += r
                }
                out.write(diffBuf, 0, n)
                left -= n
                newpos += n
            }
            // seek is signed, so the old position can also move backward.
            oldpos += seek
        }
    }

    // 8-byte little-endian integer with a sign bit in the top byte.
    internal fun offtin(buf: ByteArray, off: Int): Long {
        // Example: bytes 05 00 00 00 00 00 00 80 decode to -5. The top bit is a sign flag, not
        // two's complement.
        var y = (buf[off + 7].toLong() and 0x7f)
        for (i in 6 downTo 0) y = y * 256 + (buf[off + i].toLong() and 0xff)
        if (buf[off + 7].toInt() and 0x80 != 0) y = -y
        return y
    }
}

package io.github.zenvevio.cloudstream

import java.io.ByteArrayOutputStream
import java.io.File
import org.apache.commons.compress.compressors.bzip2.BZip2CompressorOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BspatchTest {
    @get:Rule val tmp = TemporaryFolder()

    private fun offtout(v: Long) = ByteArray(8) { i -> ((Math.abs(v) shr (8 * i)) and 0xff).toByte() }
        .also { if (v < 0) it[7] = (it[7].toInt() or 0x80).toByte() }

    private fun bz2(bytes: ByteArray) = ByteArrayOutputStream().also { o ->
        BZip2CompressorOutputStream(o).use { it.write(bytes) }
    }.toByteArray()

    /** A BSDIFF40 file from control triples (add, copy, seek), the diff bytes and the extra bytes. */
    private fun patch(ctrl: List<Triple<Long, Long, Long>>, diff: ByteArray, extra: ByteArray, newSize: Long): File {
        val c = bz2(ctrl.flatMap { (a, b, s) -> (offtout(a) + offtout(b) + offtout(s)).toList() }.toByteArray())
        val d = bz2(diff)
        return tmp.newFile().apply {
            writeBytes("BSDIFF40".toByteArray() + offtout(c.size.toLong()) + offtout(d.size.toLong()) +
                offtout(newSize) + c + d + bz2(extra))
        }
    }

    private val old get() = tmp.newFile().apply { writeText("the quick brown fox") }

    @Test
    fun rebuildsTheNewFileFromOldBytesDiffAndExtra() {
        // "the " from the old file, a seek of -4 back to its start, then "the quick brown" with
        // its last word changed by the diff, and " cat" from the extra stream.
        val changed = "the quick BROWN".toByteArray().zip("the quick brown".toByteArray()) { n, o -> (n - o).toByte() }
        val p = patch(listOf(Triple(4L, 0L, -4L), Triple(15L, 4L, 0L)), ByteArray(4) + changed, " cat".toByteArray(), 23)
        val out = tmp.newFile()
        Bspatch.apply(old, p, out)
        assertEquals("the the quick BROWN cat", out.readText())
    }

    @Test
    fun rejectsDamagedPatches() {
        val notBsdiff = tmp.newFile().apply { writeBytes(ByteArray(40) { 'x'.code.toByte() }) }
        assertThrows(IllegalArgumentException::class.java) { Bspatch.apply(old, notBsdiff, tmp.newFile()) }
        // A control entry that writes past the stated size.
        val tooLong = patch(listOf(Triple(10L, 0L, 0L)), ByteArray(10), ByteArray(0), 5)
        assertThrows(IllegalArgumentException::class.java) { Bspatch.apply(old, tooLong, tmp.newFile()) }
        // The extra stream ends before the copy block does.
        val short = patch(listOf(Triple(0L, 6L, 0L)), ByteArray(0), "abc".toByteArray(), 6)
        assertThrows(IllegalArgumentException::class.java) { Bspatch.apply(old, short, tmp.newFile()) }
    }
}

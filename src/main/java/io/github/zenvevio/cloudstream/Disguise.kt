package io.github.zenvevio.cloudstream

import java.io.BufferedInputStream

/**
 * Video pieces that hosts disguise as other files: a segment named like a picture or page, with
 * that file's header bytes in front of the MPEG-TS data.
 */
object Disguise {
    private val disguised = Regex("""\.(png|jpe?g|gif|webp|bmp|ico|svg|html?|js|css|txt|json)$""", RegexOption.IGNORE_CASE)

    /** The name the relay URL ends with: a disguised segment is named `.ts`, so the player probes it as video. */
    fun segmentName(name: String): String = if (disguised.containsMatchIn(name)) name.replace(disguised, ".ts") else name

    /**
     * How many bytes come before the transport stream (0x47 sync bytes 188 apart), peeked without
     * consuming them; 0 when the data starts with it or holds none.
     */
    fun junkBefore(input: BufferedInputStream): Int {
        val limit = 16_384
        input.mark(limit)
        val buf = ByteArray(limit)
        var n = 0
        while (n < limit) {
            val read = input.read(buf, n, limit - n)
            if (read <= 0) break
            n += read
        }
        input.reset()
        val sync = 0x47.toByte()
        for (i in 0 until n - 188 * 2) {
            if (buf[i] == sync && buf[i + 188] == sync && buf[i + 376] == sync) return i
        }
        return 0
    }
}

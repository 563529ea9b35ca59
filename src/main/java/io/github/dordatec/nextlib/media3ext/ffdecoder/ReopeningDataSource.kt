/*
 * Wraps a Media3 DataSource so FFmpeg can read and seek anywhere inside one requested byte range.
 * open records the request's start and its exclusive end, read moves position forward only by the
 * bytes actually delivered, and seek closes the delegate and reopens it at the new offset with the
 * remaining length. The fields request, position and end are shared state that open sets, so open
 * must run before read or seek. The opened flag makes repeated close calls reach the delegate only
 * once.
 */
package io.github.dordatec.nextlib.media3ext.ffdecoder

import android.net.Uri
import androidx.media3.common.C
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.TransferListener
import java.io.IOException

/**
 * Makes FFmpeg see Media3's current request as one seekable source.
 *
 * If a seek offset differs from the current position, this class closes the
 * old connection and reopens at that exact position.
 */
class ReopeningDataSource(
    private val delegate: DataSource,
) : DataSource {
    private lateinit var request: DataSpec
    private var opened = false

    var position = 0L
        private set
    /**
     * Absolute exclusive end offset of the request, or LENGTH_UNSET when the range is unbounded.
     */
    private var end = C.LENGTH_UNSET.toLong()

    /**
     * Absolute end taken from the delegate's reported length: opening at 100 with 50 bytes
     * returned gives 150.
     */
    var length = C.LENGTH_UNSET.toLong()
        private set

    /**
     * Records the request and its range. A later seek outside this request
     * throws an IOException.
     */
    override fun open(dataSpec: DataSpec): Long {
        request = dataSpec
        position = dataSpec.position
        // Set before delegate.open, so close still reaches the delegate if that open throws.
        opened = true

        val returnedLength = delegate.open(dataSpec)
        end =
            if (dataSpec.length == C.LENGTH_UNSET.toLong()) {
                C.LENGTH_UNSET.toLong()
            } else {
                // addExact throws ArithmeticException on overflow instead of wrapping to a
                // negative end.
                Math.addExact(dataSpec.position, dataSpec.length)
            }
        length = if (returnedLength == C.LENGTH_UNSET.toLong()) {
            C.LENGTH_UNSET.toLong()
        } else {
            Math.addExact(position, returnedLength)
        }
        return returnedLength
    }

    override fun read(
        buffer: ByteArray,
        offset: Int,
        length: Int,
    ): Int {
        if (length == 0) return 0
        // With position 100 and length 50, end is 150; once 150 bytes in, this returns end of
        // input without calling the delegate.
        if (end != C.LENGTH_UNSET.toLong() && position == end) return C.RESULT_END_OF_INPUT

        val bytesRead = delegate.read(buffer, offset, length)
        // RESULT_END_OF_INPUT is negative, so it leaves position unchanged.
        if (bytesRead > 0) position += bytesRead
        return bytesRead
    }

    /**
     * Accepts only offsets inside the original request. On a different
     * offset it closes the old connection first, then reopens with a new
     * DataSpec.
     */
    fun seek(offset: Long): Long {
        // An offset equal to end is allowed and means the reader sits at end of input.
        if (offset < request.position || end != C.LENGTH_UNSET.toLong() && offset > end) {
            throw IOException("FFmpeg seek outside request: $offset")
        }
        if (offset == this.position) return this.position

        close()
        this.position = offset

        // Nothing is left to read, so the delegate stays closed and read ends through its position
        // == end check.
        if (end != C.LENGTH_UNSET.toLong() && offset == end) {
            return offset
        }

        val nextRequest =
            request
                .buildUpon()
                .setPosition(offset)
                .setLength(if (end == C.LENGTH_UNSET.toLong()) C.LENGTH_UNSET.toLong() else end - offset)
                .build()

        opened = true
        delegate.open(nextRequest)
        return this.position
    }

    override fun close() {
        if (opened) {
            opened = false
            delegate.close()
        }
    }

    override fun addTransferListener(transferListener: TransferListener) {
        delegate.addTransferListener(transferListener)
    }

    override fun getUri(): Uri? = delegate.uri

    override fun getResponseHeaders(): Map<String, List<String>> = delegate.responseHeaders
}

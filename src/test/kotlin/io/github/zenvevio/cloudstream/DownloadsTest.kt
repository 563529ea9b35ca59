/*
 * Tests Downloads end to end against an HttpServer running in the test. The server serves a 300
 * KiB movie with Range support, and an AES-128 HLS playlist with its key and two encrypted pieces.
 * TestApi, registered in APIHolder.allProviders, links to this server. start builds a load
 * response through it, and await polls Downloads.byId until a condition holds. The server records
 * every Range header and the most requests open at once. The slow and cut flags change how it
 * answers, so a test can pause mid-transfer or break a fetch halfway.
 */
package io.github.zenvevio.cloudstream

import com.elvarex.cloudstream3.APIHolder
import com.elvarex.cloudstream3.MainAPI
import com.elvarex.cloudstream3.SubtitleFile
import com.elvarex.cloudstream3.TvType
import com.elvarex.cloudstream3.newMovieLoadResponse
import com.elvarex.cloudstream3.utils.ExtractorLink
import com.elvarex.cloudstream3.utils.newExtractorLink
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.net.InetSocketAddress
import java.net.URL
import java.util.Collections
import java.util.concurrent.atomic.AtomicInteger
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

@RunWith(RobolectricTestRunner::class)
class DownloadsTest {
    /**
     * The movie is a varying byte pattern, so a range written at the wrong offset makes
     * assertArrayEquals fail.
     */
    private val movie = ByteArray(300 * 1024) { (it * 31 % 251).toByte() }
    private val key = ByteArray(16) { (it + 1).toByte() }
    /**
     * The two pieces differ in length and in fill byte, so the joined file shows both their order
     * and their sizes.
     */
    private val pieces = listOf(ByteArray(5000) { 1 }, ByteArray(7000) { 2 })
    private val ranges: MutableList<String> = Collections.synchronizedList(mutableListOf())
    /**
     * open counts requests in flight; mostOpen keeps its peak, which the first test checks against
     * the connection setting.
     */
    private val open = AtomicInteger()
    private val mostOpen = AtomicInteger()
    @Volatile private var slow = false
    /** The next ranged answer stops halfway. */
    @Volatile private var cut = false
    private lateinit var server: HttpServer
    private lateinit var base: String

    /** Serves the movie (honouring Range), an AES-128 HLS playlist, its key and its pieces. */
    @Before fun setUp() {
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.executor = java.util.concurrent.Executors.newCachedThreadPool()
        server.createContext("/") { ex ->
            val now = open.incrementAndGet().also { n -> mostOpen.accumulateAndGet(n) { a, b -> maxOf(a, b) } }
            try {
                val path = ex.requestURI.path
                val range = ex.requestHeaders.getFirst("Range")
                val body = when {
                    path == "/movie.mp4" -> movie
                    path == "/media.m3u8" -> ("#EXTM3U\n#EXT-X-TARGETDURATION:4\n#EXT-X-MEDIA-SEQUENCE:7\n" +
                        "#EXT-X-KEY:METHOD=AES-128,URI=\"key.bin\"\n#EXTINF:4,\nseg0.ts\n#EXTINF:4,\nseg1.ts\n#EXT-X-ENDLIST\n").toByteArray()
                    path == "/key.bin" -> key
                    // Worked example: "/seg1.ts" gives i = 1, so pieces[1] is encrypted with
                    // sequence 8. That is the playlist's MEDIA-SEQUENCE of 7 plus the piece's
                    // index.
                    path.startsWith("/seg") -> path.removePrefix("/seg").removeSuffix(".ts").toInt().let { i -> encrypt(pieces[i], 7 + i) }
                    else -> null
                }
                // A length of -1 tells HttpServer there is no response body.
                if (body == null) { ex.sendResponseHeaders(404, -1); return@createContext }
                // Only the movie honours Range; every other path is sent whole with 200.
                if (range != null && path == "/movie.mp4") {
                    ranges += range
                    val from = range.substringAfter("=").substringBefore("-").toLong()
                    // "bytes=65536-131071" gives 65536 bytes. An open end such as "bytes=200000-"
                    // runs to size - 1, which is 307199.
                    val to = range.substringAfter("-").toLongOrNull() ?: (body.size - 1L)
                    ex.responseHeaders.add("Content-Range", "bytes $from-$to/${body.size}")
                    // The declared length stays the full range even when cut sends only half, so
                    // the client sees the body end early.
                    ex.sendResponseHeaders(206, to - from + 1)
                    val part = body.copyOfRange(from.toInt(), to.toInt() + 1)
                    // cut breaks just one answer and is reset as it is used.
                    ex.responseBody.use { out -> write(out, if (cut) part.copyOf(part.size / 2).also { cut = false } else part) }
                } else {
                    ex.sendResponseHeaders(200, body.size.toLong())
                    ex.responseBody.use { out -> write(out, body) }
                }
            } catch (_: Throwable) {
            } finally { open.decrementAndGet() }
        }
        server.start()
        base = "http://127.0.0.1:${server.address.port}"
        // A 64 KiB chunk size is what makes the first test's ranges exactly 65536 bytes each.
        System.setProperty("cs.download.chunk", (64 * 1024).toString())
        // The provider is found by this name in start and removed by it in tearDown.
        APIHolder.allProviders.add(TestApi(base))
    }

    @After fun tearDown() {
        server.stop(0)
        APIHolder.allProviders.removeAll { it.name == "Test source" }
    }

    private fun write(out: java.io.OutputStream, bytes: ByteArray) {
        // Bodies go out in 16 KiB slices, each one flushed. With slow set, the 300 KiB movie takes
        // 19 slices with 150 ms between them, about 2.85 s, which leaves time to pause.
        bytes.toList().chunked(16 * 1024).forEach { out.write(it.toByteArray()); out.flush(); if (slow) Thread.sleep(150) }
    }

    private fun encrypt(plain: ByteArray, sequence: Int): ByteArray {
        // The IV is zero except for its last byte, which holds the sequence number, matching the
        // HLS rule for a key tag that gives no IV.
        val iv = ByteArray(16).also { it[15] = sequence.toByte() }
        return Cipher.getInstance("AES/CBC/PKCS5Padding").apply { init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), IvParameterSpec(iv)) }.doFinal(plain)
    }

    class TestApi(private val base: String) : MainAPI() {
        override var name = "Test source"
        override var mainUrl = "http://127.0.0.1"
        override suspend fun loadLinks(data: String, isCasting: Boolean, subtitleCallback: (SubtitleFile) -> Unit, callback: (ExtractorLink) -> Unit): Boolean {
            // Data starting with "hls" gets the playlist; movie, slow, paused, one and two all get
            // the mp4.
            callback(newExtractorLink(name, name, base + if (data.startsWith("hls")) "/media.m3u8" else "/movie.mp4"))
            return true
        }
    }

    private fun start(data: String): Downloads.Item {
        val api = Engine.allProviders().first { it.name == "Test source" }
        // data is used both as the url suffix and as the Playable's data, which keeps each test's
        // item apart.
        return Downloads.start(api, newMovieLoadResponse(api, "Film $data", "$base/$data", TvType.Movie, data), Playable("Film", data))
    }

    /**
     * await polls every 50 ms for up to 30 s. A FAILED item throws at once with its error, and a
     * timeout reports the item's last state.
     */
    private fun await(id: String, state: Downloads.State, test: (Downloads.Item) -> Boolean = { it.state == state }): Downloads.Item {
        val end = System.currentTimeMillis() + 30_000
        while (System.currentTimeMillis() < end) {
            Downloads.byId(id)?.takeIf(test)?.let { return it }
            Downloads.byId(id)?.takeIf { it.state == Downloads.State.FAILED }?.let { throw AssertionError("failed: ${it.error}") }
            Thread.sleep(50)
        }
        throw AssertionError("timed out waiting for $state: ${Downloads.byId(id)}")
    }

    /** A movie downloads over several connections, one 64 KiB range each, into the movies folder. */
    @Test fun downloadsAMovieInRangesOverSeveralConnections() {
        Settings.downloadConnections = 3
        val item = await(start("movie").id, Downloads.State.DONE)
        val file = Downloads.localFile(item.apiName, item.data)!!
        assertTrue(file.path.startsWith(Downloads.folder().path))
        assertArrayEquals(movie, file.readBytes())
        // Any bytes=0-0 request is left out, so only the chunk ranges are compared.
        val pieces = ranges.filter { it != "bytes=0-0" }.sorted()
        // 307200 bytes in 65536-byte chunks gives five ranges. The last one, from 262144, is cut
        // short at 307199.
        assertEquals((0 until 5).map { "bytes=${it * 65536}-${minOf(it * 65536 + 65535, movie.size - 1)}" }.sorted(), pieces)
        // A peak of 2 or 3 shows the download ran in parallel without going past the three
        // connections allowed.
        assertTrue(mostOpen.get() in 2..3)
    }

    /** The HLS pieces are fetched, decrypted with the playlist's key and IV from the sequence, and joined. */
    @Test fun hlsPiecesAreDecryptedAndJoined() {
        val item = await(start("hls").id, Downloads.State.DONE)
        assertTrue(item.hls)
        assertArrayEquals(pieces[0] + pieces[1], File(item.file!!).readBytes())
    }

    /** A paused single-connection download resumes from the bytes already saved. */
    @Test fun pausedDownloadResumesWhereItStopped() {
        Settings.downloadConnections = 1
        slow = true
        val id = start("slow").id
        // Waiting for some bytes while slow is set makes the pause land in the middle of the
        // transfer.
        await(id, Downloads.State.RUNNING) { it.bytes > 0 }
        Downloads.pause(id)
        assertEquals(Downloads.State.PAUSED, Downloads.byId(id)!!.state)
        // The partial data lives next to the final path, with ".part" added.
        val saved = File(Downloads.byId(id)!!.file + ".part").length()
        assertTrue(saved > 0)
        slow = false
        Downloads.resume(id)
        val done = await(id, Downloads.State.DONE)
        // A range starting at or after the saved length shows that the resume didn't start again
        // from zero.
        assertTrue(ranges.any { it.startsWith("bytes=") && it.substringAfter('=').substringBefore('-').toLong() >= saved })
        assertArrayEquals(movie, File(done.file!!).readBytes())
    }

    /** Playing a paused download fetches what isn't saved from the source, going on after a fetch that stops halfway. */
    @Test fun playingAPausedDownloadFetchesTheRestPastACutFetch() {
        Settings.downloadConnections = 1
        slow = true
        val id = start("paused").id
        await(id, Downloads.State.RUNNING) { it.bytes > 0 }
        Downloads.pause(id)
        slow = false
        cut = true
        // The proxy URL for the paused file is asked for a range near the movie's end. cut makes
        // the first answer from the source half-length, so getting all 100000 bytes shows the
        // proxy went on fetching after the short answer.
        val answer = URL(StreamProxy.wrapDownload(id, Downloads.byId(id)!!.file!!)).openConnection()
            .apply { setRequestProperty("Range", "bytes=200000-299999") }
        assertArrayEquals(movie.copyOfRange(200000, 300000), answer.getInputStream().readBytes())
    }

    /** No more downloads run at once than the parallel setting allows; the rest wait their turn. */
    @Test fun parallelLimitQueuesTheRest() {
        Settings.parallelDownloads = 1
        Settings.downloadConnections = 1
        slow = true
        val first = start("one").id
        val second = start("two").id
        await(first, Downloads.State.RUNNING)
        // With one parallel slot, the second download stays QUEUED while the slow first one runs,
        // and starts only once the first is done.
        assertEquals(Downloads.State.QUEUED, Downloads.byId(second)!!.state)
        slow = false
        await(first, Downloads.State.DONE)
        await(second, Downloads.State.DONE)
    }
}

package io.github.zenvevio.cloudstream.player

import android.net.Uri
import android.os.Looper
import com.elvarex.cloudstream3.MainAPI
import com.elvarex.cloudstream3.SubtitleFile
import com.elvarex.cloudstream3.TvType
import com.elvarex.cloudstream3.newMovieLoadResponse
import com.elvarex.cloudstream3.utils.ExtractorLink
import com.elvarex.cloudstream3.utils.newExtractorLink
import com.elvarex.cloudstream3.APIHolder
import io.github.zenvevio.cloudstream.Downloads
import io.github.zenvevio.cloudstream.Engine
import io.github.zenvevio.cloudstream.Library
import io.github.zenvevio.cloudstream.LinkEvent
import io.github.zenvevio.cloudstream.Playable
import io.github.zenvevio.cloudstream.Settings
import io.github.zenvevio.cloudstream.Torrents
import io.github.zenvevio.standin.StremioAddonStandIn
import io.github.zenvevio.standin.SwarmStandIn
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PlayerTest {
    companion object {
        private val addon = StremioAddonStandIn()
        private val swarm = SwarmStandIn()
        private lateinit var base: String

        @BeforeClass @JvmStatic fun start() { base = addon.start(); swarm.start() }
        @AfterClass @JvmStatic fun stop() { addon.stop(); swarm.stop() }
    }

    @Test
    fun linksRankKnownQualitiesUpToThePreferenceFirst() {
        Settings.preferredQuality = 720
        Settings.audioLanguage = ""
        val links = listOf(1080, 720, 0, 480).map { q -> newExtractorLink("S", "$q", "http://127.0.0.1/$q") { quality = q } }
        assertEquals(listOf("720", "480", "1080", "0"), Engine.rank(links).map { it.name })
    }

    /** A provider whose loadLinks hands out [links]; with none it never returns. */
    /** Lets the looper run (50 ms a step, at most [steps]) until [c] plays, past its start, and [also] holds. */
    private fun awaitPlaying(c: PlayerController, steps: Int = 200, also: () -> Boolean = { true }) {
        for (i in 0 until steps) {
            if (c.started && c.time > 0 && also()) break
            Thread.sleep(50)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        }
    }

    /** Slows the swarm to 32 KiB/s; its data is read on each request, until standin.swarm.data is cleared. */
    private fun slowSwarm() {
        val slow = File.createTempFile("swarm", ".json").apply { writeText(File("stubs/data/swarm.json").readText().replace(Regex("\"rate\": \\d+"), "\"rate\": 32768")) }
        System.setProperty("standin.swarm.data", slow.path)
    }

    private class Provider(private val links: List<ExtractorLink>) : MainAPI() {
        override var name = "Provider"
        override var mainUrl = "http://127.0.0.1"
        override suspend fun loadLinks(data: String, isCasting: Boolean, subtitleCallback: (SubtitleFile) -> Unit, callback: (ExtractorLink) -> Unit): Boolean {
            links.forEach(callback)
            if (links.isEmpty()) awaitCancellation()
            return true
        }
    }

    @Test
    fun linkSessionEndsWithDoneOnceTheSourcesTimeoutPasses() {
        Settings.sourcesTimeoutSeconds = 1
        val events = runBlocking { withTimeout(10_000) { Engine.links(Provider(emptyList()), "timeout").toList() } }
        assertEquals(listOf(LinkEvent.Done(null, true)), events)
    }

    @Test
    fun aFailedFirstLinkFailsOverToTheNextOnExoAndLeavingSavesThePosition() {
        Settings.preferredQuality = 1080
        Torrents.enabled = true
        // A torrent skips the other-engine retry (VLC's stand-in would play on); the swarm doesn't share it.
        val torrent = newExtractorLink("S", "torrent", "magnet:?xt=urn:btih:0123456789abcdef0123456789abcdef01234567") { quality = 1080 }
        val wav = newExtractorLink("S", "wav", "$base/media/sa1.wav") { quality = 720 }
        val api = Provider(listOf(torrent, wav))
        val c = PlayerController(api, api.newMovieLoadResponse("T", "t", TvType.Movie, "failover"), Playable("T", "failover"), false)
        awaitPlaying(c) { c.current == wav }
        c.release()
        assertEquals(wav, c.current)
        assertEquals(setOf(torrent.url, wav.url), c.tried)
        assertEquals(EngineKind.EXO, c.engine.kind)
        // Leaving the player saves the position, which Continue Watching reads.
        assertTrue(Library.progress("Provider", "failover")!!.position > 0)
    }

    @Test
    fun aLinkPlaysOnTheVlcEngine() {
        Settings.setEngineFor(PlayerSource.EXTENSION.key, EngineKind.VLC.name)
        val wav = newExtractorLink("S", "wav", "$base/media/sa1.wav") { quality = 720 }
        val api = Provider(listOf(wav))
        val c = PlayerController(api, api.newMovieLoadResponse("T", "t", TvType.Movie, "vlc"), Playable("T", "vlc"), false)
        awaitPlaying(c)
        c.release()
        Settings.setEngineFor(PlayerSource.EXTENSION.key, EngineKind.EXO.name)
        assertEquals(EngineKind.VLC, c.engine.kind)
        assertTrue(c.time > 0)
    }

    @Test
    fun anHlsLinkPlaysOnExo() {
        // The longest start buffer that Settings keeps (a restored backup's, say) still builds Exo.
        Settings.startBufferMs = 20_000
        val hls = newExtractorLink("S", "hls", "$base/media/sa2.m3u8")
        val api = Provider(listOf(hls))
        val c = PlayerController(api, api.newMovieLoadResponse("T", "t", TvType.Movie, "hls"), Playable("T", "hls"), false)
        awaitPlaying(c)
        c.release()
        assertEquals(hls, c.current)
        assertEquals(null, c.error)
        assertTrue(c.time > 0)
    }

    /** The swarm's torrent of a text file and a WAV: the player plays the WAV (file 1) through Torrents' range answer. */
    @Test
    fun aTorrentLinkPlaysThroughTheRangeAnswerWhichWaitsForAMissingPiece() {
        Torrents.enabled = true
        // As chosen under Settings → Player: torrents on ExoPlayer, which reads the WAV through the range answer (VLC, their default, is a stand-in that reads only its header).
        Settings.setEngineFor(PlayerSource.TORRENT.key, "EXO")
        val hash = "40ec8ac43272cfcdf19ba1a42ccd44c12901912f"
        val torrent = newExtractorLink("S", "torrent", Torrents.magnet(hash, null, emptyList(), 1))
        val api = Provider(listOf(torrent))
        val c = PlayerController(api, api.newMovieLoadResponse("T", "t", TvType.Movie, "torrent"), Playable("T", "torrent"), false)
        awaitPlaying(c, 400)
        assertEquals(torrent, c.current)
        assertTrue(c.time > 0)
        // A range near the end: its piece (34 of 37; the text file's 56 bytes come first) isn't here yet.
        val local = runBlocking { Torrents.open(torrent.url) }
        assertTrue(Torrents.status(local)!!.ready < 1f)
        val answer = (URL(local).openConnection() as HttpURLConnection).apply { setRequestProperty("Range", "bytes=9000000-9000099") }
        assertEquals(206, answer.responseCode)
        assertEquals("bytes 9000000-9000099/9600044", answer.getHeaderField("Content-Range"))
        val at = 56 + 9_000_000
        val piece = URL("${System.getProperty("cs.swarm")}/$hash/piece/${at / 262144}").readBytes()
        assertTrue(piece.copyOfRange(at % 262144, at % 262144 + 100).contentEquals(answer.inputStream.readBytes()))
        c.release() // leaving the player removes the torrent
        for (i in 0 until 100) { if (Torrents.status(local) == null) break; Thread.sleep(50) }
        assertEquals(null, Torrents.status(local))
    }

    /** A torrent that waits after its start (a seek ahead, the swarm slowed) shows Torrents.status' "Playing" line. */
    @Test
    fun aTorrentWaitingAfterASeekShowsItsSwarmsStatus() {
        Torrents.enabled = true
        Settings.setEngineFor(PlayerSource.TORRENT.key, "EXO")
        val torrent = newExtractorLink("S", "torrent", Torrents.magnet("40ec8ac43272cfcdf19ba1a42ccd44c12901912f", null, emptyList(), 1))
        val api = Provider(listOf(torrent))
        val c = PlayerController(api, api.newMovieLoadResponse("T", "t", TvType.Movie, "torrent-seek"), Playable("T", "torrent-seek"), false)
        awaitPlaying(c, 400)
        // The swarm slowed: the piece at 9:40 takes 8 s to come.
        slowSwarm()
        c.seekTo(580_000)
        awaitPlaying(c) { c.torrentStatus?.phase == "Playing" }
        val status = c.torrentStatus
        System.clearProperty("standin.swarm.data")
        c.release()
        URL("${System.getProperty("cs.swarm")}/40ec8ac43272cfcdf19ba1a42ccd44c12901912f/info").readBytes() // once its slowed piece is sent
        assertEquals("Playing", status?.phase)
    }

    /** Leaving a torrent while it buffers (the swarm slowed) removes it, so it stops downloading. */
    @Test
    fun aTorrentLeftWhileBufferingIsRemoved() {
        Torrents.enabled = true
        val uri = Torrents.magnet("40ec8ac43272cfcdf19ba1a42ccd44c12901912f", null, emptyList(), 1)
        Torrents.close(uri)
        slowSwarm()
        try {
            runBlocking {
                val opening = launch(Dispatchers.IO) { Torrents.open(uri) }
                for (i in 0 until 200) { if (Torrents.status(uri) != null) break; Thread.sleep(50) }
                assertTrue(Torrents.status(uri) != null)
                opening.cancelAndJoin()
            }
        } finally { System.clearProperty("standin.swarm.data") }
        assertEquals(null, Torrents.status(uri))
    }

    @Test
    fun aFinishedDownloadPlaysFromItsFileWithTheOnlineSourceGone() {
        Settings.sourcesTimeoutSeconds = 1
        Settings.setEngineFor(PlayerSource.FILE.key, EngineKind.EXO.name)
        val online = mutableListOf(newExtractorLink("S", "wav", "$base/media/sa1.wav"))
        val api = Provider(online).also { APIHolder.allProviders.add(it) }
        val r = api.newMovieLoadResponse("T", "t", TvType.Movie, "offline")
        Downloads.start(api, r, Playable("T", "offline"))
        for (i in 0 until 600) { if (Downloads.localFile(api.name, "offline") != null) break; Thread.sleep(50) }
        online.clear()
        val c = PlayerController(api, r, Playable("T", "offline"), false)
        awaitPlaying(c)
        c.release()
        APIHolder.allProviders.remove(api)
        assertEquals(Uri.fromFile(Downloads.localFile(api.name, "offline")).toString(), c.current?.url)
        assertTrue(c.started)
    }
}

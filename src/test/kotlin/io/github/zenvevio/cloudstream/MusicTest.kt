/*
 * Checks Music's search against a local music server, the chart parsers, MusicLibrary's playlists
 * and favourites, and playback moving to the next track with its notification. The server is
 * shared by the whole class, started once before the first test and stopped after the last. The
 * playback test waits on the app's clock, then creates the service Music started so that it posts
 * the notification.
 */
package io.github.zenvevio.cloudstream

import android.app.Notification
import android.app.NotificationManager
import android.os.Looper
import io.github.zenvevio.standin.MusicStandIn
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MusicTest {
    companion object {
        private val newpipe = MusicStandIn("cs.newpipe")

        @BeforeClass @JvmStatic fun start() { newpipe.start() }
        @AfterClass @JvmStatic fun stop() { newpipe.stop() }
    }

    @Test
    fun searchFindsSongsThroughNewPipe() = runBlocking {
        val found = Music.search("harbour keepers")
        assertEquals(listOf("Harbour Song"), found.map { it.title })
        assertEquals("The Keepers", found[0].artist)
        // The artist and the length of 201 seconds come from the server's data.
        assertEquals(201L, found[0].seconds)
    }

    @Test
    fun chartsAreParsed() {
        // The second entry has an empty name and is dropped. The url joins name and artist as
        // "ytsearch:A B", and the 100x100bb artwork is rewritten to 400x400bb.
        val apple = MusicCharts.parseApple("""{"feed":{"results":[{"name":"A","artistName":"B","artworkUrl100":"http://x/100x100bb.jpg"},{"name":""}]}}""")
        assertEquals(listOf("ytsearch:A B"), apple.map { it.url })
        assertEquals("http://x/400x400bb.jpg", apple[0].thumbnail)
        // A track without an artist gets "", and an empty cover becomes a null thumbnail.
        val deezer = MusicCharts.parseDeezerTracks("""{"data":[{"title":"C","album":{"cover_big":""}}]}""")
        assertEquals("", deezer.single().artist)
        assertEquals(null, deezer.single().thumbnail)
    }

    @Test
    fun playlistsKeepEachSongOnceAndLikesToggle() {
        val song = Music.Track("https://www.youtube.com/watch?v=aaaaaaaaaa1", "Harbour Song", "The Keepers", null, 201)
        // The name is trimmed, so the later calls find it as "Road".
        MusicLibrary.createPlaylist(" Road ")
        MusicLibrary.addToPlaylist("Road", song)
        MusicLibrary.addToPlaylist("Road", song)
        // The playlist holds one entry after two adds, and its seconds reads 0, not the 201 given.
        assertEquals(listOf(0L), MusicLibrary.playlists["Road"]!!.map { it.seconds })
        MusicLibrary.removeFromPlaylist("Road", song)
        assertTrue(MusicLibrary.playlists["Road"]!!.isEmpty())
        MusicLibrary.deletePlaylist("Road")
        assertFalse("Road" in MusicLibrary.playlists)
        MusicLibrary.toggleFavourite(song)
        assertTrue(MusicLibrary.isFavourite(song))
        MusicLibrary.toggleFavourite(song)
        assertFalse(MusicLibrary.isFavourite(song))
    }

    @Test
    fun aSongPlaysToItsEndThenTheNextWithTheNotification() {
        // Destructuring needs at least two results in total from the two searches.
        val (first, second) = runBlocking { Music.search("harbour") + Music.search("night train") }
        Music.play(first, listOf(first, second))
        for (i in 0 until 600) { // the first song's 201 s pass on the app's clock
            // Ends early once the second track is current and playing. Each round sleeps 20 ms and
            // idles the main looper for 1 s, so up to 600 s can pass on the app's clock.
            if (Music.current == second && Music.playing) break
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        }
        assertEquals(second, Music.current)
        assertTrue(Music.playing)
        // The system creates the service the app started, which posts the notification.
        val app = RuntimeEnvironment.getApplication()
        assertEquals(MusicService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        Robolectric.buildService(MusicService::class.java).create()
        // Exactly one notification must be posted, titled with the current track.
        val shown = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals("Night Train", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        // Stops playback so it does not carry into later tests.
        Music.stop()
    }
}

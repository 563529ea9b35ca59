/*
 * Exercises Trackers sign-in and progress reporting. An AniList token or MAL code arrives through
 * MainActivity's deep link or straight through handleRedirect. Follow-up work finishes later, so
 * the tests poll before asserting. The last test reads the updates a local AniListServer received
 * from PlayerController.
 */
package io.github.zenvevio.cloudstream

import android.content.Intent
import android.net.Uri
import android.os.Looper
import com.elvarex.cloudstream3.MainAPI
import com.elvarex.cloudstream3.TvType
import com.elvarex.cloudstream3.newMovieLoadResponse
import io.github.zenvevio.cloudstream.player.PlayerController
import io.github.zenvevio.cloudstream.ui.PendingRepo
import io.github.zenvevio.standin.AniListServer
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TrackersTest {
    @Test fun `the AniList redirect into MainActivity stores the token`() {
        System.setProperty("cs.anilist", "http://127.0.0.1:1") // the name lookup fails; the token stays
        // Cleared first, so the final check shows that handling the redirect leaves no URL
        // pending.
        PendingRepo.url = null
        val redirect = Intent(Intent.ACTION_VIEW, Uri.parse("streamgoat://anilist#access_token=tok42&token_type=Bearer"))
        Robolectric.buildActivity(MainActivity::class.java, redirect).setup()
        // Polls up to 50 times, about five seconds, sleeping 100 ms and idling the main looper
        // each round so work posted to the main thread can finish.
        repeat(50) { if (!Trackers.signedIn(Trackers.Service.ANILIST)) { Thread.sleep(100); shadowOf(Looper.getMainLooper()).idle() } }
        assertEquals("tok42", Trackers.token(Trackers.Service.ANILIST))
        assertEquals(null, PendingRepo.url)
    }

    @Test fun `only the app's own redirects are taken, and a failed MAL exchange signs nobody in`() {
        System.setProperty("cs.mal.oauth", "http://127.0.0.1:1")
        assertFalse(Trackers.handleRedirect("https://example.org/?access_token=x"))
        assertTrue(Trackers.handleRedirect("streamgoat://mal?code=abc"))
        Thread.sleep(500)
        assertFalse(Trackers.signedIn(Trackers.Service.MAL))
        assertEquals(null, Trackers.signInUrl(Trackers.Service.ANILIST)) // no client ID yet
    }

    /** Signed in through the redirect, a save at 32 of 40 minutes tells AniList once: the movie is completed. */
    @Test fun `saving at 80 percent sends the watched update to AniList once`() {
        val server = AniListServer()
        server.start()
        try {
            Trackers.handleRedirect("streamgoat://anilist#access_token=tok7")
            repeat(50) { if (Trackers.user(Trackers.Service.ANILIST) == null) Thread.sleep(100) }
            assertEquals("viewer42", Trackers.user(Trackers.Service.ANILIST))
            val api = object : MainAPI() { override var name = "Anime source"; override var mainUrl = "http://127.0.0.1" }
            val response = runBlocking { newMovieLoadResponse(api, "Attack on Titan", "http://127.0.0.1/aot", TvType.AnimeMovie, "aot") }
            val player = PlayerController(api, response, Playable("Attack on Titan", "aot"), false)
            player.started = true
            player.length = 40 * 60_000L
            player.time = 20 * 60_000L
            // At 20 of 40 minutes (50%), this save must send nothing.
            player.save()
            player.time = 32 * 60_000L
            player.save()
            // A finished save after the 80% one must not add a second update.
            player.save(finished = true)
            repeat(50) { if (server.saved.isEmpty()) Thread.sleep(100) }
            // The extra 300 ms gives any duplicate update time to arrive before the list is
            // compared.
            Thread.sleep(300)
            assertEquals(listOf(mapOf("mediaId" to "16498", "progress" to "1", "status" to "COMPLETED")), server.saved.toList())
            player.release()
        } finally { server.stop() }
    }
}

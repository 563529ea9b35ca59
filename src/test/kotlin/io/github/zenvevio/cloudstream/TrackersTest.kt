package io.github.zenvevio.cloudstream

import android.content.Intent
import android.net.Uri
import android.os.Looper
import io.github.zenvevio.cloudstream.ui.PendingRepo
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
        PendingRepo.url = null
        val redirect = Intent(Intent.ACTION_VIEW, Uri.parse("streamgoat://anilist#access_token=tok42&token_type=Bearer"))
        Robolectric.buildActivity(MainActivity::class.java, redirect).setup()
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
}

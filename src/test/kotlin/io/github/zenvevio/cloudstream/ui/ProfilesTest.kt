/*
 * Covers profiles end to end. It creates a profile with a PIN in the settings section and unlocks
 * it, guards a kids profile with the parent PIN, limits a kids profile's providers, and checks the
 * adult-title word rules and the TMDB-based row filter. Library and Engine.providers read the
 * current profile, so tests switch back to Profiles.DEFAULT, and the composing tests reset
 * ProfileUi's picker and PIN prompt first. The PIN and adult checks call ProfileUi.pin,
 * ContentFilter and AdultTitles directly, without the screen.
 */
package io.github.zenvevio.cloudstream.ui

import android.os.Looper
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import com.elvarex.cloudstream3.APIHolder
import com.elvarex.cloudstream3.MainAPI
import com.elvarex.cloudstream3.MovieSearchResponse
import com.elvarex.cloudstream3.TvType
import io.github.zenvevio.cloudstream.AdultTitles
import io.github.zenvevio.cloudstream.Bookmark
import io.github.zenvevio.cloudstream.ContentFilter
import io.github.zenvevio.cloudstream.Engine
import io.github.zenvevio.cloudstream.Library
import io.github.zenvevio.cloudstream.Metadata
import io.github.zenvevio.cloudstream.Profiles
import io.github.zenvevio.cloudstream.Settings
import io.github.zenvevio.standin.TmdbServer
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ProfilesTest {
    @get:Rule val compose = createComposeRule()

    /**
     * Runs main-looper work and then waits for compose to settle before the next query.
     */
    private fun idle() { shadowOf(Looper.getMainLooper()).idle(); compose.waitForIdle() }

    @Test fun `a profile made in Settings with a PIN opens with its PIN and has its own library`() {
        // Starts from the default profile with no picker or PIN prompt showing, whatever an
        // earlier test left behind.
        Profiles.switchTo(Profiles.DEFAULT); ProfileUi.refresh(); ProfileUi.picker = false; ProfileUi.pin = null
        // Saved under the default profile and used at the end to show that the two libraries stay
        // apart.
        Library.toggleBookmark(Bookmark("Src", "https://src/show", "Show", null, "TvSeries", 1L))
        compose.setContent { ProfilesSection(); ProfileOverlays() }
        compose.onNodeWithText("Add profile").performClick(); idle()
        // In the dialog the first text field is the name and the second the PIN.
        compose.onAllNodes(hasSetTextAction())[0].performTextInput("Sam")
        compose.onAllNodes(hasSetTextAction())[1].performTextInput("2468")
        compose.onNodeWithText("Save").performClick(); idle()
        val sam = Profiles.all().single { it.name == "Sam" }
        assertEquals("2468", sam.pin)
        // Switching to a profile with a PIN raises the locked prompt instead of switching right
        // away.
        compose.onNodeWithText("Switch").performClick(); idle()
        compose.onNodeWithText("Sam is locked.").assertExists()
        compose.onAllNodes(hasSetTextAction())[0].performTextInput("2468")
        compose.onNodeWithText("OK").performClick(); idle()
        assertEquals(sam.id, Profiles.current.id)
        // Sam's library is empty, because the default profile's bookmark doesn't carry over.
        assertTrue(Library.bookmarks().isEmpty())
        Profiles.switchTo(Profiles.DEFAULT)
        assertEquals(listOf("Show"), Library.bookmarks().map { it.name })
    }

    @Test fun `a kids profile needs the parent PIN and shows only kids titles`() {
        Profiles.setParentPin("1357")
        val kid = Profiles.add("Kid", "smile:blue", kids = true)
        Profiles.switchTo(kid.id)
        var opened = false
        // While the kid profile is current, guarded opens a PIN prompt, and the block runs only
        // through its onOk.
        ProfileUi.guarded { opened = true }
        val ask = ProfileUi.pin!!
        // check tests against the parent PIN set above; the kid profile was given none.
        assertFalse(ask.check("0000"))
        assertTrue(ask.check("1357")); ask.onOk("1357")
        assertTrue(opened)
        // Leaving for a grown-up profile asks too; the parent PIN opens it.
        assertTrue(Profiles.unlockFor(Profiles.all().first { !it.kids })!!("1357"))
        val cartoon = MovieSearchResponse("Bluey", "u1", "Src", TvType.Cartoon)
        // With the kid profile current, a Cartoon passes while a plain Movie and an NSFW item
        // don't.
        assertTrue(ContentFilter.allows(cartoon))
        assertFalse(ContentFilter.allows(MovieSearchResponse("Night of Horror", "u2", "Src", TvType.Movie)))
        assertFalse(ContentFilter.allows(MovieSearchResponse("Clip", "u3", "Src", TvType.NSFW)))
        Profiles.switchTo(Profiles.DEFAULT)
        // Back on the default profile the same movie passes, so the filter follows the current
        // profile.
        assertTrue(ContentFilter.allows(MovieSearchResponse("Night of Horror", "u2", "Src", TvType.Movie)))
    }

    @Test fun `a kids profile uses only the sources its saved profile allows`() {
        // Two providers with only a name and url. They are added under allProviders' lock and
        // taken out in finally.
        val (alpha, beta) = listOf("Alpha", "Beta").map { n -> object : MainAPI() { override var name = n; override var mainUrl = "http://127.0.0.1/$n" } }
        APIHolder.allProviders.withLock { APIHolder.allProviders.addAll(listOf(alpha, beta)) }
        Profiles.switchTo(Profiles.DEFAULT); ProfileUi.refresh(); ProfileUi.picker = false; ProfileUi.pin = null
        compose.setContent { ProfilesSection(); ProfileOverlays() }
        compose.onNodeWithText("Add profile").performClick(); idle()
        compose.onAllNodes(hasSetTextAction())[0].performTextInput("Kiddo")
        compose.onNodeWithText("Kids profile").performClick(); idle()
        // Picking Alpha in the kids profile's dialog, scrolled into view first, limits that
        // profile to it.
        compose.onNodeWithText("Alpha").performScrollTo().performClick(); idle()
        compose.onNodeWithText("Save").performClick(); idle()
        try {
            Profiles.switchTo(Profiles.all().single { it.name == "Kiddo" }.id)
            // While Kiddo is current, Alpha is the only provider left.
            assertEquals(listOf(alpha), Engine.providers())
        } finally {
            Profiles.switchTo(Profiles.DEFAULT)
            APIHolder.allProviders.withLock { APIHolder.allProviders.removeAll(listOf(alpha, beta)) }
        }
    }

    @Test fun `adult titles need one strong word or two distinct mild ones`() {
        assertTrue(AdultTitles.explicit("Hentai Collection"))
        assertTrue(AdultTitles.explicit("Naked Massage"))
        // A repeated word counts once, so two copies of one mild word are not enough.
        assertFalse(AdultTitles.explicit("Sex sex"))
        // A word that only contains another word, as Sussex does, doesn't count.
        assertFalse(AdultTitles.explicit("Sussex Bed Race"))
        assertTrue(AdultTitles.adultTag(" Hentai "))
        // The tag has to be the word alone once trimmed; the same word with more text is not an
        // adult tag.
        assertFalse(AdultTitles.adultTag("hentai anime"))
        // With adult content off, a row mostly of adult titles goes whole; a lone one leaves alone.
        val adult = (1..3).map { MovieSearchResponse("Porn $it", "a$it", "Src", TvType.Movie) }
        val clean = MovieSearchResponse("The Quiet Harbour", "c", "Src", TvType.Movie)
        // Three adult titles out of four empty the whole row.
        assertTrue(ContentFilter.filter(adult + clean).isEmpty())
        // With one of two, only the adult title is dropped and the clean one stays.
        assertEquals(listOf(clean), ContentFilter.filter(listOf(adult[0], clean)))
    }

    @Test fun `with adult content off a title TMDB marks adult leaves a row, and stays with it on`() = runBlocking {
        val tmdb = TmdbServer().apply { start() }
        Metadata.tmdbKey = "0f1e2d3c4b5a69788796a5b4c3d2e1f0"
        val row = listOf("Night Train to Vigo", "The Quiet Harbour").map { MovieSearchResponse(it, it, "Src", TvType.Movie) }
        try {
            // The lookup gets up to 20 seconds. The first title is dropped as adult and the second
            // is kept.
            assertEquals(listOf(row[1]), Engine.withoutAdultAnime("Top movies", row, waitMs = 20_000))
            Settings.showNsfw = true
            // With showNsfw on, the row comes back unchanged.
            assertEquals(row, Engine.withoutAdultAnime("Top movies", row))
        } finally { Settings.showNsfw = false; tmdb.stop() }
    }
}

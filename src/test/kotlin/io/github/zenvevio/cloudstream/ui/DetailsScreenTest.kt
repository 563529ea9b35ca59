/*
 * Renders the details page of a series from a provider registered in APIHolder, then uses it as a
 * user would. It waits for the episode list, checks the poster request's Referer, adds the show to
 * My list, marks episodes watched and switches season. The local HttpServer answers every poster
 * request with 404 but records its Referer header, which is how the test sees posterHeaders passed
 * through. setUp and tearDown add and remove the provider and stop the server, so the shared
 * provider list is left as it was.
 */
package io.github.zenvevio.cloudstream.ui

import android.os.Looper
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.elvarex.cloudstream3.APIHolder
import com.elvarex.cloudstream3.LoadResponse
import com.elvarex.cloudstream3.MainAPI
import com.elvarex.cloudstream3.TvType
import com.elvarex.cloudstream3.newEpisode
import com.elvarex.cloudstream3.newTvSeriesLoadResponse
import com.sun.net.httpserver.HttpServer
import io.github.zenvevio.cloudstream.App
import io.github.zenvevio.cloudstream.Library
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1200dp")
class DetailsScreenTest {
    @get:Rule val compose = createComposeRule()

    /** Serves no poster, and keeps the Referer each request for one came with. */
    private val referers = CopyOnWriteArrayList<String>()
    /**
     * Port 0 lets the OS pick a free port. posterUrl reads it back from address.port, so this
     * field must be set up before source.
     */
    private val posters = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        // A length of -1 sends a 404 with no body. orEmpty records an empty string when no Referer
        // came, so a missing header fails the equality check instead of throwing.
        createContext("/") { ex -> referers += ex.requestHeaders.getFirst("Referer").orEmpty(); ex.sendResponseHeaders(404, -1); ex.close() }
        start()
    }

    private val source = object : MainAPI() {
        override var name = "Src"
        override var mainUrl = "https://src"
        // Season 1 has two episodes and season 2 has one, so there are two seasons to choose from
        // and season 1 lists two rows.
        override suspend fun load(url: String): LoadResponse = newTvSeriesLoadResponse(
            "Show", url, TvType.TvSeries,
            listOf(
                newEpisode("e1") { season = 1; episode = 1; name = "Pilot" },
                newEpisode("e2") { season = 1; episode = 2 },
                newEpisode("e3") { season = 2; episode = 1 },
            ),
        ) {
            plot = "A show."
            posterUrl = "http://127.0.0.1:${posters.address.port}/show.jpg"
            // These headers must reach the poster request, as the Referer check below shows.
            posterHeaders = mapOf("Referer" to "https://src/")
        }
    }

    @Before fun setUp() {
        APIHolder.allProviders.add(source)
    }

    @After fun tearDown() { APIHolder.allProviders.remove(source); posters.stop(0) }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun aSeriesPageListsItsSeasonsAndTakesMyListAndWatchedMarks() {
        compose.setContent { DetailsScreen(Screen.Details("Src", "https://src/show", "Show", null)) }
        idle()
        // The load runs asynchronously, so the test polls for the first episode row instead of
        // asserting right after idle.
        compose.waitUntil(5_000) { compose.onAllNodesWithText("S1E1 · Pilot").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("A show.").assertExists()
        // The poster is asked for with the headers the source gave for it.
        compose.waitUntil(5_000) { referers.isNotEmpty() }
        assertEquals("https://src/", referers.first())

        compose.onNodeWithText("+ My list").performClick()
        idle()
        // The bookmark is keyed by the provider name and the page url given to Screen.Details.
        assertTrue(Library.isBookmarked("Src", "https://src/show"))

        compose.onNodeWithText("Mark watched").performClick()
        idle()
        // A count of 2 matches season 1's two episodes, the season shown before the switch below.
        assertEquals(2, compose.onAllNodesWithContentDescription("Watched").fetchSemanticsNodes().size)

        compose.onNodeWithText("Season 2").performClick()
        idle()
        // The season 2 row has no episode name, so its label is just S2E1.
        compose.onNodeWithText("S2E1").assertExists()
    }
}

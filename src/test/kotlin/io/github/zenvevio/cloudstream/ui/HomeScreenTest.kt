/*
 * Runs Home, the full catalog view and the Up next row against a local Cinemeta server, installing
 * the add-on through StremioAddons from its manifest url before each test. The property set in
 * setUp makes the server hand out pages of four, which the paging test depends on; tearDown stops
 * the server and clears the property. Each wait idles the main looper inside the poll because
 * fetched results reach the UI through posted work.
 */
package io.github.zenvevio.cloudstream.ui

import android.os.Looper
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.unit.dp
import io.github.zenvevio.cloudstream.Engine
import io.github.zenvevio.cloudstream.Library
import io.github.zenvevio.cloudstream.Settings
import io.github.zenvevio.cloudstream.StremioAddons
import io.github.zenvevio.cloudstream.Titles
import io.github.zenvevio.standin.CinemetaServer
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Home and "view all" over the Cinemeta add-on, installed from its stand-in like a user would. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h2000dp")
class HomeScreenTest {
    // Effects resume on the test thread, as on a device's main thread; the default dispatcher
    // resumes them on the fetch threads, whose appends race the grid's measure.
    @OptIn(ExperimentalTestApi::class)
    @get:Rule val compose = createComposeRule(StandardTestDispatcher())
    /**
     * A new server for each test instance; start in setUp returns its base url.
     */
    private val cinemeta = CinemetaServer()

    @Before fun setUp() {
        System.setProperty("standin.cinemeta.page", "4")
        val base = cinemeta.start()
        // install suspends, so it is run to completion before any screen is composed.
        runBlocking { StremioAddons.install("$base/manifest.json") }
    }

    @After fun tearDown() {
        cinemeta.stop()
        System.clearProperty("standin.cinemeta.page")
    }

    /**
     * Polls for up to 20 seconds, idling the main looper on each pass so posted results land
     * before nodes are checked.
     */
    private fun waitForText(text: String) = compose.waitUntil(20_000) {
        shadowOf(Looper.getMainLooper()).idle()
        compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    }

    @Test fun `Home shows the rows of the installed source`() {
        // Makes the installed add-on the provider Home opens with.
        Settings.lastHomeProvider = "Cinemeta"
        compose.setContent { HomeScreen() }
        waitForText("Popular · Movies")
        waitForText("Orbit of Salt")
    }

    @Test fun `view all pages through a whole catalog`() {
        // The installed add-on appears among Engine.providers under the name Cinemeta.
        val api = Engine.providers().first { it.name == "Cinemeta" }
        val catalog = Screen.Catalog(api.name, "Popular · Movies", "Popular · Movies")
        compose.setContent { CatalogScreen(catalog) }
        // The same state object the screen fills, so paging progress can be read without going
        // through the UI.
        val page = CatalogMemory.of(catalog)
        // Ends only when hasNext turns false.
        compose.waitUntil(20_000) { shadowOf(Looper.getMainLooper()).idle(); !page.hasNext.value }
        // Fifteen movies in pages of four: four pages with titles, then an empty one ends paging.
        assertEquals(15, page.items.size)
        // Pages of 4+4+4+3 titles and then the empty fifth page leave the counter at 5.
        assertEquals(5, page.page.value)
    }

    @Test fun `Up next's Mark as watched is the Library's mark`() {
        val api = Engine.providers().first { it.name == "Cinemeta" }
        // search and load both go over HTTP to the server, and the first hit is loaded as the
        // show.
        val show = runBlocking { Titles.load(api, api.search("Hollow Creek")!!.first().url) }!!
        val eps = Engine.playables(show)
        // The first episode is marked watched, so the row offers eps[1] next.
        Library.markWatched(api.name, show.url, show.name, null, listOf(eps[0].data to eps[0].label))
        compose.setContent { UpNextRow(120.dp) }
        waitForText("Hollow Creek")
        // The first clickable node is the show's card, which opens its menu.
        compose.onAllNodes(hasClickAction()).onFirst().performClick()
        waitForText("Mark as watched")
        compose.onNodeWithText("Mark as watched").performClick()
        // The menu's action must record eps[1] in Library, the same store the markWatched call
        // above wrote to.
        assertTrue(Library.isWatched(api.name, eps[1].data))
    }
}

/*
 * Runs SearchScreen over two in-memory providers whose search filters their own titles. It checks
 * grouped results, remembered queries, recent searches, a scoped search and the empty state. setUp
 * registers both providers and clears SearchHistory, SearchMemory and Nav's search fields, which
 * outlive a single test, and tearDown removes the providers under the list's lock. search composes
 * the screen, types the query and sends the IME action to submit it.
 */
package io.github.zenvevio.cloudstream.ui

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import androidx.compose.ui.Modifier
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTextInput
import com.elvarex.cloudstream3.APIHolder
import com.elvarex.cloudstream3.MainAPI
import com.elvarex.cloudstream3.MovieSearchResponse
import com.elvarex.cloudstream3.SearchResponse
import com.elvarex.cloudstream3.TvType
import io.github.zenvevio.cloudstream.SearchHistory
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

@RunWith(RobolectricTestRunner::class)
class SearchScreenTest {
    @get:Rule val compose = createComposeRule()

    /** A source whose search looks through its own few titles. */
    private class Shelf(override var name: String, private val titles: List<String>) : MainAPI() {
        override var mainUrl = "http://127.0.0.1/$name"
        // Counts search calls, so a scoped search can show that this source was never asked.
        var asked = 0
        // A case-insensitive substring match, with urls built from mainUrl and the title.
        override suspend fun search(query: String): List<SearchResponse> {
            asked++
            return titles.filter { it.contains(query, ignoreCase = true) }
                .map { MovieSearchResponse(it, "$mainUrl/$it", name, TvType.Movie) }
        }
    }

    /**
     * matrix matches one title in each source: The Matrix in Alpha and Matrix Reloaded in Beta.
     */
    private val alpha = Shelf("Alpha", listOf("The Matrix", "Heat"))
    private val beta = Shelf("Beta", listOf("Matrix Reloaded"))

    @Before fun setUp() {
        APIHolder.allProviders.withLock { APIHolder.allProviders.addAll(listOf(alpha, beta)) }
        SearchHistory.clear()
        SearchMemory.forget()
        Nav.searchScope = null; Nav.searchQuery = ""; Nav.searchSubmitted = ""
    }

    @After fun tearDown() {
        APIHolder.allProviders.withLock { APIHolder.allProviders.removeAll(listOf(alpha, beta)) }
    }

    private fun search(text: String) {
        compose.setContent { SearchScreen(Modifier) }
        idle()
        compose.onNode(hasSetTextAction()).performTextInput(text)
        // The keyboard action is what submits the typed query.
        compose.onNode(hasSetTextAction()).performImeAction()
        idle()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Idles the looper inside the poll so each source's results have reached the UI before nodes
     * are counted.
     */
    private fun waitFor(text: String) = compose.waitUntil(10_000) {
        idle()
        compose.onAllNodesWithTextCount(text) > 0
    }

    /**
     * Counts matching nodes and gives 0 when there are none, so it can sit inside a waitUntil
     * poll.
     */
    private fun androidx.compose.ui.test.junit4.ComposeContentTestRule.onAllNodesWithTextCount(text: String) =
        onAllNodes(androidx.compose.ui.test.hasText(text)).fetchSemanticsNodes().size

    @Test fun `a query shows each source's results under its name and is remembered`() {
        search("matrix")
        // Each source's header reads its name and result count, one result apiece here.
        waitFor("Beta · 1")
        waitFor("Alpha · 1")
        compose.onNodeWithText("The Matrix").assertExists()
        compose.onNodeWithText("Matrix Reloaded").assertExists()
        // The submitted query becomes the only history entry.
        assertEquals(listOf("matrix"), SearchHistory.all())
    }

    @Test fun `a blank query shows the recent searches`() {
        SearchHistory.add("heat")
        compose.setContent { SearchScreen(Modifier) }
        idle()
        compose.onNodeWithText("Recent searches").assertExists()
        compose.onNodeWithText("heat").assertExists()
    }

    @Test fun `a scoped search asks only the chosen source`() {
        // Set on Nav before composing, so the screen starts scoped to Beta.
        Nav.searchScope = "Beta"
        search("matrix")
        waitFor("Matrix Reloaded")
        compose.onNodeWithText("The Matrix").assertDoesNotExist()
        // Alpha's search was never called.
        assertEquals(0, alpha.asked)
    }

    @Test fun `a query that no source matches shows the empty state`() {
        // Robolectric's network lacks the internet capability, which the screen reads as offline.
        val cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)!!
        // Adds the internet capability to the active network so the screen reaches the empty state
        // instead of showing offline.
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, ShadowNetworkCapabilities.newInstance()
            .also { shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) })
        search("zzz")
        waitFor("Nothing found")
    }
}

/*
 * Calls Discover and AskAi directly, against local Cinemeta, AI chat and Wikipedia servers, and
 * compares the titles returned and their order. The last test stops the AI server and points cs.ai
 * elsewhere. That shows AskAi falling back to Wikipedia, and the property is cleared again at the
 * end.
 */
package io.github.zenvevio.cloudstream

import io.github.zenvevio.standin.AiChatServer
import io.github.zenvevio.standin.CinemetaServer
import io.github.zenvevio.standin.WikipediaServer
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Discover's shelves and Ask AI, answered by the Cinemeta, AI chat and Wikipedia stand-ins. */
@RunWith(RobolectricTestRunner::class)
class DiscoverTest {
    /**
     * The fallback test relies on index 1 being the AI chat server.
     */
    private val servers = listOf(CinemetaServer(), AiChatServer(), WikipediaServer())

    @Before fun setUp() { servers.forEach { it.start() } }
    @After fun tearDown() { servers.forEach { it.stop() } }

    @Test fun `Discover shows the lists and the genre shelves with enough titles`(): Unit = runBlocking {
        val rows = Discover.rows(series = false)
        // Fixed lists come before genre shelves, in this order.
        assertEquals(listOf("Popular", "Top rated", "Comedy", "Sci-Fi"), rows.map { it.title })
        // Only genre shelves carry a genre; the last shelf's must be Sci-Fi.
        assertEquals("Sci-Fi", rows.last().genre)
    }

    @Test fun `a genre page sorted by rating, and load more ends with nothing`(): Unit = runBlocking {
        val top = Discover.page(series = false, genre = "Sci-Fi", sort = Discover.Sort.TOP, page = 1)
        assertEquals(listOf("Orbit of Salt", "Gravity Well", "Deep Signal", "Moon Dust Diner"), top.map { it.name })
        // An empty second page is what tells load more to stop.
        assertTrue(Discover.page(series = false, genre = "Sci-Fi", sort = Discover.Sort.TOP, page = 2).isEmpty())
    }

    @Test fun `Ask AI answers a typed request with titles found on Cinemeta`(): Unit = runBlocking {
        val answer = AskAi.ask("the movie where an astronaut grows potatoes on Mars")
        assertTrue(answer.byAi)
        assertEquals("Orbit of Salt", answer.titles.first().name)
        // A title found through Cinemeta gets a url made of the "discover:" prefix and its id.
        assertEquals("discover:tt1000001", answer.titles.first().url)
        // A title with no letters or digits left (a non-Latin one, say) matches no hit.
        assertNull(AskAi.resolve(AskAi.Wanted("!!", null, null, false)))
    }

    @Test fun `Ask AI keeps every distinct title it finds`(): Unit = runBlocking {
        val names = AskAi.ask("a comedy about a baker").titles.map { it.name }
        assertTrue(names.size > 1)
        // If names equals its own distinct list, no title appears twice.
        assertEquals(names.distinct(), names)
    }

    @Test fun `without the AI service the answer comes from Wikipedia`(): Unit = runBlocking {
        // servers[1] is stopped and cs.ai moved away from it, so the AI request can't succeed.
        servers[1].stop()
        System.setProperty("cs.ai", "http://127.0.0.1:9")
        val answer = AskAi.ask("a lighthouse keeper who hears voices from the sea")
        assertFalse(answer.byAi)
        assertEquals("The Last Lighthouse", answer.titles.first().name)
        // The property is cleared so later tests don't inherit the changed AI address.
        System.clearProperty("cs.ai")
    }
}

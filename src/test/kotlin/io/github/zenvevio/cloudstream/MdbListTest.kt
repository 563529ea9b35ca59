/*
 * Checks the MDBList client against a local server. It covers checking lists for a key and pasted
 * links, the reported problems, browsing and searching the directory, and parsing item JSON.
 * Settings is global, so tearDown clears the key and the links after each test.
 */
package io.github.zenvevio.cloudstream

import io.github.zenvevio.standin.MdbListServer
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MdbListTest {
    private val mdblist = MdbListServer()

    @Before fun setUp() { mdblist.start() }
    /**
     * Settings keeps its values between tests, so the key and links are cleared here.
     */
    @After fun tearDown() { mdblist.stop(); Settings.mdblistKey = ""; Settings.mdblistLinks = emptyList() }

    @Test fun `check loads the key's own lists and pasted links, and names what failed`() {
        Settings.mdblistKey = "demo-key-0001"
        Settings.mdblistLinks = listOf("https://mdblist.com/lists/cinephile/best-horror", "https://example.org/not-a-list")
        // check returns one result per list, with either a row or a problem.
        val results = runBlocking { MdbList.check() }
        val horror = results.single { it.name == "Best horror" }.row!!
        // The entry without an IMDb id is left out.
        assertEquals(listOf("The Hollow Manor", "Static"), horror.items.map { it.name })
        assertEquals(2, results.single { it.name == "Weekend picks" }.row!!.items.size)
        // Each failed link is named by its own URL in the result.
        assertTrue(results.single { it.name == "https://example.org/not-a-list" }.problem!!.startsWith("Not a list link"))
    }

    @Test fun `a wrong key is reported and browsing needs a key`() {
        Settings.mdblistKey = "wrong"
        val problem = runBlocking { MdbList.check() }.single().problem!!
        assertTrue(problem, problem.endsWith("(check the API key)"))
        Settings.mdblistKey = ""
        // Browsing with no key throws IllegalArgumentException.
        assertTrue(runCatching { runBlocking { MdbList.browse() } }.exceptionOrNull() is IllegalArgumentException)
    }

    @Test fun `browse lists the directory by likes and searches it`() {
        Settings.mdblistKey = "demo-key-0001"
        // The directory is listed by likes, most first.
        assertEquals(listOf("Trending this week", "Best horror"), runBlocking { MdbList.browse() }.map { it.name })
        val found = runBlocking { MdbList.browse("horror") }.single()
        assertEquals("https://mdblist.com/lists/cinephile/best-horror", found.link)
    }

    @Test fun `items are read from every shape, with IMDb ids only, each once`() {
        val items = MdbList.parseItems(
            """{"movies":[{"title":"A","imdb_id":"tt1","release_year":2001}],
               "shows":[{"title":"B","ids":{"imdb":"tt2"},"mediatype":"show"},{"title":"C","imdb_id":"x9"}],
               "items":[{"title":"A again","imdb_id":"tt1"}]}""",
        )
        // The duplicate tt1 is kept only once. "x9" is not an IMDb id, so C is left out. B's id
        // comes from the nested ids.imdb, and mediatype "show" marks it as a series.
        assertEquals(listOf(MdbList.Item("A", "tt1", false, 2001), MdbList.Item("B", "tt2", true, null)), items)
        // A bare array is read too, and type "tv" is accepted.
        assertEquals(listOf("tt3"), MdbList.parseItems("""[{"imdb_id":"tt3","type":"tv"}]""").map { it.imdb })
        // A user page gives no public JSON address.
        assertNull(MdbList.publicJson("https://mdblist.com/user/x"))
        // The name comes from the link's last segment: "best-horror" becomes "Best horror".
        assertEquals("Best horror", MdbList.nameOf("https://mdblist.com/lists/cinephile/best-horror"))
    }
}

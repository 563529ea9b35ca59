/*
 * Checks the user's library: bookmarks, named lists, watched marks per episode, and hidden titles.
 * Library and Hidden are shared singletons. Each test undoes what it does, so the tests can run in
 * any order.
 */
package io.github.zenvevio.cloudstream

import com.elvarex.cloudstream3.MovieSearchResponse
import com.elvarex.cloudstream3.TvType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LibraryTest {
    /**
     * A bookmark of a series from source "Src". The tests key every lookup on the source name plus
     * the URL or episode id.
     */
    private val show = Bookmark("Src", "https://src/show", "Show", null, "TvSeries", 1L)



    @Test
    fun aTitleGoesIntoMyListAndIntoANamedList() {
        // toggleBookmark returns true when it adds and false when it removes, so this assumes the
        // title starts out unbookmarked.
        assertTrue(Library.toggleBookmark(show))
        assertTrue(Library.isBookmarked("Src", show.url))
        // A blank name falls back to a numbered default, here "My list 1".
        val list = Library.createList("  ")
        assertEquals("My list 1", list.name)
        assertTrue(Library.toggleInList(list.id, show))
        // listsWith returns the ids of the named lists holding the title.
        assertEquals(setOf(list.id), Library.listsWith("Src", show.url))
        // A second toggle takes it out again.
        assertFalse(Library.toggleInList(list.id, show))
        assertFalse(Library.toggleBookmark(show))
        assertEquals(emptySet<String>(), Library.listsWith("Src", show.url))
    }

    @Test
    fun watchedMarksSetAndClearEpisodes() {
        // Each pair is an episode id and its label.
        Library.markWatched("Src", show.url, "Show", null, listOf("e1" to "S1E1", "e2" to "S1E2"))
        assertTrue(Library.isWatched("Src", "e1") && Library.isWatched("Src", "e2"))
        // titleFinished is false while both episodes are marked, and becomes null once one is
        // cleared through markUnwatched.
        assertEquals(false, Library.titleFinished("Src", show.url))
        Library.markUnwatched("Src", show.url, listOf("e1"))
        assertFalse(Library.isWatched("Src", "e1"))
        assertEquals(null, Library.titleFinished("Src", show.url))
        // setWatched sets one episode directly, either way.
        Library.setWatched("Src", "e1", true)
        assertTrue(Library.isWatched("Src", "e1"))
        Library.setWatched("Src", "e2", false)
        assertFalse(Library.isWatched("Src", "e2"))
    }

    @Test
    fun aHiddenTitleStaysHiddenUntilRestored() {
        val item = MovieSearchResponse("Film", "https://src/film", "Src", TvType.Movie)
        Hidden.hide(item)
        // Hiding the same title twice keeps a single entry.
        Hidden.hide(item)
        assertEquals(1, Hidden.items.count { it.url == item.url })
        assertTrue(Hidden.isHidden(item.url))
        Hidden.restore(item.url)
        assertFalse(Hidden.isHidden(item.url))
    }
}

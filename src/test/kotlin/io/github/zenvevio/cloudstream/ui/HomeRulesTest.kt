/*
 * Checks home-screen rules that need no UI: provider pin order, saved catalog edits, the
 * continue-watching list, and choosing and removing up-next titles. Settings, Catalogs and Library
 * keep state between calls, so each test sets up the part it reads, calling clearHistory first
 * where history is checked.
 */
package io.github.zenvevio.cloudstream.ui

import com.elvarex.cloudstream3.MainAPI
import com.elvarex.cloudstream3.MainPageData
import io.github.zenvevio.cloudstream.Catalogs
import io.github.zenvevio.cloudstream.Library
import io.github.zenvevio.cloudstream.Playable
import io.github.zenvevio.cloudstream.Settings
import io.github.zenvevio.cloudstream.UpNext
import io.github.zenvevio.cloudstream.WatchEntry
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HomeRulesTest {
    /**
     * A provider with three main-page sections and no network code. Only the name differs between
     * instances, and Catalogs keeps a separate saved state for each name.
     */
    private class Source(override var name: String) : MainAPI() {
        override var mainUrl = "https://example.invalid"
        override val hasMainPage = true
        override val mainPage = listOf(MainPageData("Trending", "t"), MainPageData("New", "n"), MainPageData("Top 10", "top"))
    }

    @Test fun `pinned sources come first in pin order and a second hold unpins`() {
        val a = Source("A"); val b = Source("B"); val c = Source("C")
        // Emptied first so pins left by an earlier run don't reorder the list.
        Settings.pinnedProviders = emptyList()
        val home = HomeState().apply { providers = listOf(a, b, c) }
        home.togglePin(c)
        home.togglePin(a)
        // Pinning C and then A gives the pins in the order they were made, followed by the
        // unpinned B.
        assertEquals(listOf("C", "A", "B"), home.providers.map { it.name })
        home.togglePin(c)
        // Toggling C again unpins it and leaves A as the only pin. C then comes right after A,
        // ahead of B.
        assertEquals(listOf("A", "C", "B"), home.providers.map { it.name })
        // pinnedFirst reads the saved pins, so on the original order it puts A first and leaves B
        // and C behind it.
        assertEquals(listOf("A", "B", "C"), pinnedFirst(listOf(a, b, c)).map { it.name })
    }

    @Test fun `catalog edits are saved, restored in their order and reset`() {
        val api = Source("Edits")
        // Reverses the three default sections and disables New, so the saved order is Top 10, New,
        // Trending.
        val edited = Catalogs.all(api).reversed().map { if (it.section.name == "New") it.copy(enabled = false) else it }
        Catalogs.save(api, edited)
        assertEquals(listOf("Top 10", "New", "Trending"), Catalogs.all(api).map { it.section.name })
        // enabled keeps the saved order but drops New.
        assertEquals(listOf("Top 10", "Trending"), Catalogs.enabled(api).map { it.section.name })
        Catalogs.reset(api)
        // After reset, the default order comes back with all three sections enabled.
        assertEquals(listOf("Trending", "New", "Top 10"), Catalogs.enabled(api).map { it.section.name })
    }

    /**
     * Duration is fixed at 100, so position reads directly as a percentage of the runtime.
     */
    private fun entry(url: String, position: Double, at: Long, label: String? = null) =
        WatchEntry("S", url, url, null, "$url/1", label, position, 100.0, at)

    @Test fun `continue watching holds resumable titles newest first and drops removed ones`() {
        Library.clearHistory()
        Library.record(entry("/old", 30.0, 1_000))
        Library.record(entry("/new", 50.0, 3_000))
        Library.record(entry("/done", 95.0, 4_000))
        Library.record(entry("/barely", 1.0, 5_000))
        // /done at 95 of 100 and /barely at 1 are left out. The rest come newest first by time:
        // /new (3000) before /old (1000).
        assertEquals(listOf("/new", "/old"), Library.continueWatching().map { it.url })
        // The first entry is /new, and marking it watched takes it off the list.
        Library.markWatched(Library.continueWatching().first())
        assertEquals(listOf("/old"), Library.continueWatching().map { it.url })
        // Removing by source and url empties the list.
        Library.removeHistory("S", "/old")
        assertTrue(Library.continueWatching().isEmpty())
    }

    @Test fun `up next takes the next unwatched episode in the same language`() {
        val list = listOf(Playable("1", "a"), Playable("2", "b", dub = "dub"), Playable("3", "c"), Playable("4", "d"))
        // From a, b is skipped for its dub and c because the predicate calls it watched, which
        // leaves d.
        assertEquals("d", UpNext.nextAfter(list, "a") { it.data == "c" }?.data)
        // d is the last item, and a url that is not in the list also gives null.
        assertNull(UpNext.nextAfter(list, "d") { false })
        assertNull(UpNext.nextAfter(list, "gone") { false })
    }

    @Test fun `an up-next title can be removed`() {
        Library.clearHistory()
        // A finished entry with an episode label; removeUpNext must delete it from history
        // altogether.
        Library.record(entry("/show", 100.0, 1_000, label = "S1 E1"))
        Library.removeUpNext("S", "/show")
        assertTrue(Library.history().isEmpty())
    }
}

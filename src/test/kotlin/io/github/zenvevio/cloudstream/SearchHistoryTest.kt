/*
 * Checks SearchHistory: it trims queries, skips blank ones, keeps one entry per query regardless
 * of case with the newest first, and keeps at most 20. History persists between calls, so it is
 * cleared before each test.
 */
package io.github.zenvevio.cloudstream

import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SearchHistoryTest {
    @Before fun setUp() = SearchHistory.clear()

    @Test fun `recent searches keep the newest first without case duplicates or blanks`() {
        SearchHistory.add("Heat")
        SearchHistory.add("alien")
        SearchHistory.add("  ")
        // Replaces "Heat" with the trimmed "heat" and moves it to the front.
        SearchHistory.add(" heat ")
        assertEquals(listOf("heat", "alien"), SearchHistory.all())
        // 27 entries in total are cut to the newest 20, so q24 leads.
        repeat(25) { SearchHistory.add("q$it") }
        assertEquals(20, SearchHistory.all().size)
        assertEquals("q24", SearchHistory.all().first())
    }

    @Test fun `remove drops one query and clear empties the history`() {
        SearchHistory.add("heat"); SearchHistory.add("alien")
        SearchHistory.remove("heat")
        assertEquals(listOf("alien"), SearchHistory.all())
        SearchHistory.clear()
        assertEquals(emptyList<String>(), SearchHistory.all())
    }
}

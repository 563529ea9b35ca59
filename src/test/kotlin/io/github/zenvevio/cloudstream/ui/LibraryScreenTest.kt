/*
 * Checks Library's My list, named lists and history, first through LibraryScreen's tabs and then
 * directly through the list API. heat and alien share a source but differ in url and title, so
 * each tab's contents can be told apart by title.
 */
package io.github.zenvevio.cloudstream.ui

import android.os.Looper
import androidx.compose.ui.Modifier
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import io.github.zenvevio.cloudstream.Bookmark
import io.github.zenvevio.cloudstream.Library
import io.github.zenvevio.cloudstream.WatchEntry
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LibraryScreenTest {
    @get:Rule val compose = createComposeRule()

    private val heat = Bookmark("Alpha", "http://127.0.0.1/heat", "Heat", null, "Movie", 1L)
    private val alien = Bookmark("Alpha", "http://127.0.0.1/alien", "Alien", null, "Movie", 2L)

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test fun `my list, a named list and history show what was put in them`() {
        Library.toggleBookmark(heat)
        val scifi = Library.createList("Sci-fi")
        Library.toggleInList(scifi.id, alien)
        // Up is 60 of 600 seconds in, and it has to show under the History tab.
        Library.record(WatchEntry("Alpha", "http://127.0.0.1/up", "Up", null, "ep1", null, 60.0, 600.0, 3L))
        compose.setContent { LibraryScreen(Modifier) }
        idle()
        compose.onNodeWithText("Heat").assertExists()
        compose.onNodeWithText("Sci-fi").performClick(); idle()
        compose.onNodeWithText("Alien").assertExists()
        // Opening the Sci-fi tab replaces My list's titles, so Heat is gone.
        compose.onNodeWithText("Heat").assertDoesNotExist()
        compose.onNodeWithText("History").performClick(); idle()
        compose.onNodeWithText("Up").assertExists()
    }

    @Test fun `lists are renamed, hold titles once and are deleted`() {
        // A blank name gets a numbered default name.
        val list = Library.createList("  ")
        assertEquals("My list 1", list.name)
        Library.renameList(list.id, "Later")
        // A blank rename is ignored, so the list keeps the name Later.
        Library.renameList(list.id, " ")
        assertEquals("Later", Library.lists().single().name)
        Library.toggleInList(list.id, heat)
        Library.toggleInList(list.id, alien)
        // listsWith finds lists by source and url.
        assertEquals(setOf(list.id), Library.listsWith(heat.apiName, heat.url))
        // Alien, added second, comes back first.
        assertEquals(listOf("Alien", "Heat"), Library.lists().single().items.map { it.name })
        // Membership is matched by source and url, not name, so toggling a renamed copy of heat
        // takes heat out.
        Library.toggleInList(list.id, heat.copy(name = "Heat (1995)"))
        assertEquals(emptySet<String>(), Library.listsWith(heat.apiName, heat.url))
        Library.deleteList(list.id)
        assertEquals(emptyList<Any>(), Library.lists())
    }
}

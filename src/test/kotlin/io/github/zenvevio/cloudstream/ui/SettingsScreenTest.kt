/*
 * Drives the settings list and its pages under Robolectric, clicking by visible text and checking
 * the shared objects the clicks change: Nav.stack, ThemeState, Palette, Settings and the app
 * language. Every click is followed by idle before anything is checked. tearDown resets the
 * navigation stack and the language because they outlive a test.
 */
package io.github.zenvevio.cloudstream.ui

import android.os.Looper
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performScrollTo
import io.github.zenvevio.cloudstream.DnsProvider
import io.github.zenvevio.cloudstream.I18n
import io.github.zenvevio.cloudstream.Settings
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SettingsScreenTest {
    @get:Rule val compose = createComposeRule()

    /**
     * Drains the Robolectric main looper, then waits for Compose to settle, so the state change
     * from a click is in the tree before the next check.
     */
    private fun idle() { shadowOf(Looper.getMainLooper()).idle(); compose.waitForIdle() }

    /**
     * extra sits above the page in a Column so a test can watch another composable react to a
     * setting; the page is named by the section's enum name, e.g. "NETWORK".
     */
    private fun page(section: Section, extra: @androidx.compose.runtime.Composable () -> Unit = {}) {
        compose.setContent { Column { extra(); SettingsPageScreen(Screen.SettingsPage(section.name)) } }
        idle()
    }

    @After fun tearDown() { Nav.stack.clear(); if (I18n.current != "en") I18n.change("en") }

    @Test fun `a section in the list opens its page, and every page shows`() {
        // Compose allows one setContent a test: the list, then each page in the same content.
        var shown by mutableStateOf<Section?>(null)
        // Setting shown swaps the list for that section's page without a second setContent.
        compose.setContent { shown?.let { SettingsPageScreen(Screen.SettingsPage(it.name)) } ?: SettingsScreen() }
        idle()
        compose.onNodeWithText("Network").performScrollTo().performClick()
        idle()
        // The click pushes the page onto Nav.stack instead of drawing it in this content, so the
        // check is on the stack's last entry.
        assertEquals(Screen.SettingsPage("NETWORK"), Nav.stack.last())
        Nav.stack.clear()
        for (section in Section.entries - Section.EXTENSIONS) {
            shown = section
            idle()
            // onAllNodesWithText is used because onNodeWithText fails when the title shows more
            // than once; the title is also the failure message, so it names a failing page.
            assertTrue(section.title, compose.onAllNodesWithText(section.title).fetchSemanticsNodes().isNotEmpty())
        }
    }

    @Test fun `a theme picked in Appearance recolours the app`() {
        page(Section.APPEARANCE)
        compose.onNodeWithText("Ocean Glass").performScrollTo().performClick()
        idle()
        assertEquals(ThemeMode.GLASS, ThemeState.mode)
        assertEquals(colorOf("#22b8f0"), Palette.accent)
    }

    @Test fun `switching the language to Spanish changes the tab labels`() {
        // The Home tab is composed above the page so its label change is visible in the same tree.
        page(Section.APPEARANCE) { TopTab(Tab.HOME) }
        assertTrue(compose.onAllNodesWithText("Inicio").fetchSemanticsNodes().isEmpty())
        compose.onNodeWithText("Español (Spanish)").performScrollTo().performClick()
        idle()
        assertTrue(compose.onAllNodesWithText("Inicio").fetchSemanticsNodes().isNotEmpty())
        assertEquals("es", Settings.appLanguage)
    }

    @Test fun `an audio language typed by name turns off with its chip`() {
        // This is set before composing so the Hindi chip starts on; the stored text is lowercase
        // while the chip reads "Hindi".
        Settings.audioLanguage = "hindi"
        page(Section.PLAYER)
        // The chip row scrolls sideways inside the page, so the click goes by its action.
        compose.onAllNodesWithText("Hindi")[0].performSemanticsAction(SemanticsActions.OnClick)
        idle()
        assertEquals("", Settings.audioLanguage)
    }

    @Test fun `the DNS provider picked in Network is stored for the client`() {
        page(Section.NETWORK)
        compose.onNodeWithText("Quad9").performScrollTo().performClick()
        idle()
        assertEquals(DnsProvider.QUAD9, Settings.dns)
    }
}

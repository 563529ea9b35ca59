/*
 * Renders the whole app on a landscape screen 891dp wide and 411dp high. It checks that the
 * Settings entry of that wide layout opens the MORE tab, with the Appearance section drawn.
 */
package io.github.zenvevio.cloudstream.ui

import android.os.Looper
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w891dp-h411dp-land")
class WideShellTest {
    @get:Rule val compose = createComposeRule()

    @Test fun `the wide shell reaches Settings`() {
        compose.setContent { AppRoot() }
        shadowOf(Looper.getMainLooper()).idle(); compose.waitForIdle()
        compose.onNodeWithText("Settings").performScrollTo().performClick()
        shadowOf(Looper.getMainLooper()).idle(); compose.waitForIdle()
        // Settings is reached under Tab.MORE, and the Appearance entry shows that the settings
        // list was drawn.
        assertEquals(Tab.MORE, Nav.tab)
        compose.onNodeWithText("Appearance").assertExists()
    }
}

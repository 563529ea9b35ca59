/*
 * Checks three things: the YouTube tab's button, the choice between the mobile and TV pages, and
 * hiding the tab. The button test uses an activity-backed compose rule so the started intent can
 * be read from that activity.
 */
package io.github.zenvevio.cloudstream.ui

import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import io.github.zenvevio.cloudstream.Settings
import io.github.zenvevio.cloudstream.YouTubeActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class YouTubeTest {
    @get:Rule val compose = createAndroidComposeRule<ComponentActivity>()

    @Test
    fun tabButtonStartsYouTubeActivity() {
        Settings.youtubeLook = "phone"
        YouTubeTab.opened = true
        compose.setContent { YouTubeScreen() }
        compose.onNodeWithText("Open YouTube").performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // Robolectric records activities started from the activity; this takes the next one
        // recorded, or null if there is none.
        val started = shadowOf(compose.activity).nextStartedActivity
        assertEquals(YouTubeActivity::class.java.name, started.component?.className)
    }

    @Test
    fun lookPicksThePage() {
        // tvLook("phone", true) is false, which gives the mobile page; tvLook("tv", false) is
        // true, which gives the TV page; with "auto" the result follows the second argument.
        assertEquals("https://m.youtube.com/", YouTubeActivity.url(YouTubeActivity.tvLook("phone", true)))
        assertEquals("https://www.youtube.com/tv", YouTubeActivity.url(YouTubeActivity.tvLook("tv", false)))
        assertTrue(YouTubeActivity.tvLook("auto", true))
        assertFalse(YouTubeActivity.tvLook("auto", false))
    }

    @Test
    fun hiddenTabLeavesTheTabList() {
        // visibleTabs leaves YOUTUBE out while showYouTube is off.
        Settings.showYouTube = false
        assertFalse(Tab.YOUTUBE in visibleTabs(Tab.entries))
        Settings.showYouTube = true
        assertTrue(Tab.YOUTUBE in visibleTabs(Tab.entries))
    }
}

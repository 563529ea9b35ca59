/*
 * Works the player view's repeat, shuffle and Next buttons and checks which track Music.current
 * moves to. The test plays the last of three tracks and opens the player view from the mini
 * player. It then turns on repeat and then shuffle, pressing Next after each.
 */
package io.github.zenvevio.cloudstream.ui

import android.os.Looper
import androidx.compose.runtime.MutableState
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import io.github.zenvevio.cloudstream.Music
import io.github.zenvevio.cloudstream.Settings
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class MusicScreenTest {
    @get:Rule val compose = createComposeRule()

    // Idle again after the test, as in MusicQueueTest.
    @After fun idle() {
        // Music is a singleton whose shuffle, repeat, open-player flag and current track outlive
        // the test, so all four are reset.
        Music.shuffle = false; Music.repeat = 0; MusicUi.playerOpen = false
        // current is backed by a property delegate, so the static current$delegate field is read
        // by reflection to set the track to null.
        @Suppress("UNCHECKED_CAST")
        (Music::class.java.getDeclaredField("current\$delegate").apply { isAccessible = true }.get(null) as MutableState<Music.Track?>).value = null
    }

    @Test fun `the player view's repeat and shuffle set the order next plays`() {
        val (a, b, c) = (1..3).map { Music.Track("ytsearch:song $it", "Song $it", "Artist", null, 200L) }
        Settings.musicSetupDone = true
        // Starts on c, the last track of the queue, so Next has to wrap around once repeat all is
        // on.
        Music.play(c, listOf(a, b, c))
        compose.setContent { MusicScreen(); MiniPlayer() }
        compose.onNodeWithText("Song 3", useUnmergedTree = true).performClick() // the mini player opens the player view
        // One tap moves repeat from off to repeat all, as the check below shows.
        compose.onNodeWithContentDescription("Repeat off").performClick()
        compose.onNodeWithContentDescription("Next").performClick()
        assertEquals(a, Music.current) // repeat all: the last song goes on with the first
        compose.onNodeWithContentDescription("Shuffle off").performClick()
        compose.onNodeWithContentDescription("Next").performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // With shuffle on, Next picks some queued track other than a. Which one is not fixed, so
        // the test checks only that it differs from a and is in the queue.
        assertTrue(Music.current != a && Music.current in Music.queue)
    }
}

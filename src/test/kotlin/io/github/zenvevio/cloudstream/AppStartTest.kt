/*
 * Starts MainActivity under Robolectric and checks where the app lands. A plain start shows the
 * five-tab bar on Home. A repository link opens the Extensions tab with the link held in
 * PendingRepo. The tests read Nav.tab and PendingRepo.url directly, as state shared with the
 * activity. The second test resets both values before recreating the activity, so only a fresh
 * handling of the link could set them again.
 */
package io.github.zenvevio.cloudstream

import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.test.core.app.ActivityScenario
import io.github.zenvevio.cloudstream.ui.Nav
import io.github.zenvevio.cloudstream.ui.PendingRepo
import io.github.zenvevio.cloudstream.ui.Tab
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @get:Rule val app = createAndroidComposeRule<MainActivity>()

    @Test
    fun theAppStartsOnHomeWithTheTabBar() {
        // Robolectric's main looper is advanced by seven seconds of simulated time. Delayed
        // startup work posted within that window runs before the tab bar is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7))
        listOf("Home", "Search", "My list", "Extensions", "Settings").forEach {
            // useUnmergedTree finds content descriptions on the individual icon nodes rather than
            // on merged parents.
            app.onNodeWithContentDescription(it, useUnmergedTree = true).assertExists()
        }
        assertEquals(Tab.HOME, Nav.tab)
    }

    @Test
    fun aRepositoryLinkOpensExtensionsWithTheLinkPending() {
        val link = "cloudstreamrepo://repo.example/repo.json"
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(link))
            .setClass(RuntimeEnvironment.getApplication(), MainActivity::class.java)
        // use closes the scenario when the block ends, including when an assertion fails.
        ActivityScenario.launch<MainActivity>(intent).use {
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals(link, PendingRepo.url)
            assertEquals(Tab.EXTENSIONS, Nav.tab)
            // Recreated (as on a rotation), the activity doesn't handle its launch link again.
            PendingRepo.url = null
            Nav.select(Tab.HOME)
            // recreate builds a new activity from the same launch intent.
            it.recreate()
            shadowOf(Looper.getMainLooper()).idle()
            // Had the new activity handled the intent again, url would hold the link and the tab
            // would be EXTENSIONS, as after the first launch.
            assertNull(PendingRepo.url)
            assertEquals(Tab.HOME, Nav.tab)
        }
    }
}

/*
 * Checks Sports' parsing of scoreboard entries, match events, channels and minutes, SportsState's
 * refresh, filter and news, and the SportsScreen composable. Local ESPN and news servers are
 * started once for the class and stopped after the last test. SportsState is shared, so the news
 * test sets filter to Football and then back to All.
 */
package io.github.zenvevio.cloudstream

import androidx.compose.ui.Modifier
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import io.github.zenvevio.cloudstream.ui.SportsScreen
import io.github.zenvevio.cloudstream.ui.SportsState
import io.github.zenvevio.standin.EspnStandIn
import io.github.zenvevio.standin.NewsStandIn
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SportsTest {
    companion object {
        private val espn = EspnStandIn()
        private val news = NewsStandIn()

        @BeforeClass @JvmStatic fun start() { espn.start(); news.start() }
        @AfterClass @JvmStatic fun stop() { espn.stop(); news.stop() }
    }

    @get:Rule val compose = createComposeRule()

    @Test
    fun sportsTabShowsTheBoardAndAChipNarrowsIt() {
        // The screen loads the board itself, so the test waits up to 10 s for a football side to
        // appear.
        compose.setContent { SportsScreen(Modifier) }
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Riverside FC").fetchSemanticsNodes().isNotEmpty() }
        // Tapping the first Basketball node, a filter chip, must hide the football match.
        compose.onAllNodesWithText("Basketball").onFirst().performClick()
        compose.waitForIdle()
        compose.onNodeWithText("Riverside FC").assertDoesNotExist()
    }

    @Test
    fun boardLoadsLiveFirstAndFiltersByGroup() = runBlocking {
        SportsState.refresh()
        val m = SportsState.matches
        // Live matches come first, then upcoming ones, then finished ones.
        assertEquals(listOf("in", "pre", "post"), m.map { it.state })
        val live = m.first()
        assertEquals("Football", live.group)
        assertEquals(listOf("Riverside FC", "Northgate United"), live.sides.map { it.name })
        // The live match reports minute 67.
        assertEquals(67, live.minute)
        assertEquals(listOf("Basketball"), m.filter { it.group == "Basketball" }.map { it.group })
    }

    @Test
    fun matchOpensItsGoalsRedCardsAndChannels() = runBlocking {
        val live = Sports.matches().first { it.live }
        val events = Sports.events(live)
        // Two events, at minutes 12 and 40. The first is a goal, and the second is not.
        assertEquals(listOf(12, 40), events.map { it.minute })
        assertEquals(listOf(true, false), events.map { it.goal })
        assertEquals("A. Walker · Northgate United", events[0].text)
        // side 1 is Northgate United's index in the match's sides, which list Riverside FC first.
        assertEquals(1, events[0].side)
        assertEquals(listOf("Sky Sports", "Channel 5"), Sports.channels(live))
    }

    @Test
    fun matchWithoutSummaryFallsBackToItsListedChannel() = runBlocking {
        // This match has no summary, so channels fall back to its broadcast field, "BBC One".
        val m = Sports.match(JSONObject("""{"id":"999","status":"pre","broadcast":"BBC One"}"""), "Football", "Cup", "soccer")
        assertEquals(listOf("BBC One"), Sports.channels(m))
        // A match built from empty JSON yields no events.
        assertEquals(emptyList<Sports.Event>(), Sports.events(Sports.match(JSONObject("{}"), "Football", "Cup")))
    }

    @Test
    fun newsFollowsTheFilterAndDropsTheSourceSuffix() = runBlocking {
        SportsState.filter = "Football"
        SportsState.loadNews(true)
        // The titles come without their source suffix, which is kept separately in source.
        assertEquals(listOf("Northgate United go top after late winner", "Riverside FC appeal red card"), SportsState.news.map { it.title })
        assertEquals("The Daily Post", SportsState.news[0].source)
        SportsState.filter = "All"
        SportsState.loadNews()
        // With the filter on All, the general season review appears too.
        assertTrue(SportsState.news.any { it.title == "Season review: the year in sports" })
    }

    @Test
    fun minuteReadsTheDisplayOrSecondsForm() {
        // "17'" reads as 17, and "2700" as seconds gives 45. "30", "HT" and null give null.
        assertEquals(17, Sports.minuteOf("17'"))
        assertEquals(45, Sports.minuteOf("2700"))
        assertNull(Sports.minuteOf("30"))
        assertNull(Sports.minuteOf("HT"))
        assertNull(Sports.minuteOf(null))
    }

    @Test
    fun statusFallsBackThroughSummaryShortDetailAndDescription() {
        val e = JSONObject("""{"fullStatus":{"type":{"state":"post","description":"Full time"}},"name":"A v B"}""")
        val m = Sports.match(e, "Football", "League")
        // state and status come from fullStatus.type, giving "post" and "Full time".
        assertEquals("post", m.state)
        assertEquals("Full time", m.status)
        // An entry with only a name gets the league as its title.
        assertEquals("League", Sports.match(JSONObject("""{"name":"A"}"""), "Football", "League").title)
    }
}

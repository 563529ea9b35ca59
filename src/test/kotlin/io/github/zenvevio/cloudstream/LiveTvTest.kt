/*
 * Checks live TV against an IPTV server started before each test. It covers M3U playlists with
 * their XMLTV guide, country imports, Xtream sign-in, health checks, favourites and recents, M3U
 * parsing, XMLTV times and web embeds. LiveTv keeps saved sources in shared state, so each test
 * begins by removing every saved source. Sources are added through addM3u, importCountryChannels
 * or addXtream. channels, loadGuides, nowNext, check and health then read from what was added.
 */
package io.github.zenvevio.cloudstream

import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import io.github.zenvevio.cloudstream.ui.LiveListings
import io.github.zenvevio.cloudstream.ui.LiveTvScreen
import io.github.zenvevio.cloudstream.ui.liveContentToolbarCheck
import io.github.zenvevio.standin.IptvStandIn
import java.util.TimeZone
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LiveTvTest {
    private val iptv = IptvStandIn()
    private lateinit var base: String

    @Before fun start() {
        base = iptv.start()
        // Clears sources left by earlier tests, so channel counts start from zero.
        LiveTv.saved().forEach { LiveTv.remove(it.id) }
    }
    @After fun stop() = iptv.stop()

    @get:Rule val compose = createComposeRule()

    @Test
    fun liveTabShowsThePlaylistsChannelsAndItsGuide() {
        // The arguments are the playlist URL, the display name and the guide URL; the result
        // carries ok and a message.
        assertTrue(runBlocking { LiveTv.addM3u("$base/iptv/index.m3u", "Test list", "$base/guide.xml") }.ok)
        compose.setContent { LiveTvScreen(Modifier) }
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Harbour News").fetchSemanticsNodes().isNotEmpty() }
        // The guide tab is opened to show the programme names loaded from the guide.
        compose.onNodeWithText("Guide").performClick()
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Morning Headlines").fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun addedPlaylistGivesChannelsGroupsAndTheGuidesNowNext() = runBlocking {
        val r = LiveTv.addM3u("$base/iptv/index.m3u", "Test list", "$base/guide.xml")
        assertTrue(r.message, r.ok)
        val channels = loadChannels(null, false)
        assertEquals(5, channels.size)
        val kids = channels.first { it.name == "Cartoon Corner" }
        // Groups come from a semicolon-separated list.
        assertEquals(listOf("Kids", "Animation"), kids.groups)
        assertEquals("GB", kids.country)
        // The guide must be loaded before nowNext can find programmes.
        LiveTv.loadGuides()
        val news = channels.first { it.name == "Harbour News" }
        val (now, next) = LiveTv.nowNext(news)
        assertEquals("Morning Headlines", now?.title)
        assertEquals("Business Hour", next?.title)
        // Tonight starts at seven sharp, also when now has milliseconds: a zone where Business Hour starts at 19:00.
        val zone = TimeZone.getDefault()
        val seven = next!!.start
        // The offset makes Business Hour start at 19:00 local. If it starts at 09:00 UTC, (19 − 9
        // + 36) % 24 − 12 = 10 gives GMT+10:00. If it starts at 20:00 UTC, the result is −1.
        // Adding 36 keeps the value positive before the modulo, and the offset stays between −12
        // and +11.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT%+03d:00".format((19 - (seven / 3_600_000 % 24).toInt() + 36) % 24 - 12)))
        try {
            // "Now" is five hours and 500 ms before seven. The extra milliseconds check that
            // "Tonight" is still found from a time that is not on a whole second.
            val tonight = LiveListings.of(channels, seven - 5 * 3_600_000L + 500).toMap()["Tonight"].orEmpty()
            assertTrue(tonight.any { it.second.title == "Business Hour" })
        } finally { TimeZone.setDefault(zone) }
    }

    @Test
    fun countryImportAndXtreamSignIn() = runBlocking {
        assertEquals(LiveTv.AddResult(true, "France (iptv-org): 1 channels"), LiveTv.importCountryChannels("fr"))
        // The arguments are the server, the user name, the password and the display name.
        val refused = LiveTv.addXtream(base, "viewer", "wrong", "Provider")
        assertFalse(refused.ok)
        assertEquals("The provider refused the username or password", refused.message)
        val ok = LiveTv.addXtream(base, "viewer", "secret", "Provider")
        assertTrue(ok.message, ok.ok)
        // Xtream stream URLs are built as base/live/user/password/, which is how the channels from
        // this sign-in are told apart.
        val xt = LiveTv.channels().filter { it.url.startsWith("$base/live/viewer/secret/") }
        // A channel in two groups carries them joined by a semicolon.
        assertEquals(listOf("News", "Kids;Animation", "Sports", "Music", "Movies"), xt.map { it.group })
    }

    @Test
    fun healthCheckMarksTheDeadChannel() = runBlocking {
        // The query asks the server for only the Movies group.
        LiveTv.addM3u("$base/playlist.m3u?group=Movies", "Movies", null)
        val list = LiveTv.channels()
        val dead = list.first { it.name == "Old Movies" }
        LiveTv.check(list)
        assertEquals(false, LiveTv.health(dead)?.ok)
        // The health reason includes the HTTP status.
        assertTrue(LiveTv.health(dead)?.why.orEmpty().contains("404"))
    }

    /** The toolbar's Check (and "Check it now") toasts how many of the checked channels work, fresh ones too. */
    @Test
    fun healthCheckToastsHowManyWork() = runBlocking {
        LiveTv.addM3u("$base/iptv/index.m3u", "Test list", null)
        val list = LiveTv.channels()
        LiveTv.check(list) // the automatic check, just before
        // The toolbar check runs again with fresh state holders. Its toast is recorded as a
        // GlitchReport step, which is why the last step is read.
        liveContentToolbarCheck(list, mutableStateOf(null), mutableIntStateOf(0))
        assertTrue(GlitchReport.steps().last().endsWith("Message: 4 of 5 channels work. \"Hide not working\" leaves the others out."))
    }

    @Test
    fun favouritesAndRecentKeepTheirOrder() {
        val a = LiveTv.parseM3u("s", "#EXTINF:-1,A\nhttp://x/a\n#EXTINF:-1,B\nhttp://x/b\n")
        assertTrue(LiveTv.toggleFavourite(a[1]))
        assertEquals(setOf(a[1].key), LiveTv.favourites())
        assertFalse(LiveTv.toggleFavourite(a[1]))
        // A repeat moves the channel to the front without adding a duplicate, so A, B, A gives A
        // then B.
        LiveTv.watched(a[0]); LiveTv.watched(a[1]); LiveTv.watched(a[0])
        assertEquals(listOf(a[0].key, a[1].key), LiveTv.recent())
    }

    @Test
    fun m3uReadsAttributesGroupLinesOptionsAndPipeHeaders() {
        val text = """
            #EXTM3U
            #EXTINF:-1 tvg-id="One.uk@HD" tvg-logo="http://l/1.png" tvg-chno="7",One HD Ⓖ
            #EXTGRP:News;Local
            #EXTVLCOPT:http-referrer=http://ref/
            http://s/one.m3u8|User-Agent=Box%201&referrer=http://r2/
            #EXTINF:-1 group-title="Music",
            rtmp://s/two
            #EXTINF:-1,Ignored
            ftp://s/three
        """.trimIndent()
        // The ftp entry is dropped, which leaves two channels.
        val (one, two) = LiveTv.parseM3u("src", text).also { assertEquals(2, it.size) }
        // The Ⓖ mark is stripped from the name and sets regionLocked instead.
        assertEquals("One HD", one.name)
        assertTrue(one.regionLocked)
        // The country comes from the tvg-id: "One.uk@HD" gives UK.
        assertEquals("UK", one.country)
        assertEquals(7, one.number)
        assertEquals(listOf("News", "Local"), one.groups)
        // Everything after the pipe is removed from the URL and read as headers.
        assertEquals("http://s/one.m3u8", one.url)
        // Pipe headers are URL-decoded ("Box%201" becomes "Box 1"), and "referrer" becomes
        // "Referer". The pipe value wins over the EXTVLCOPT referrer.
        assertEquals(mapOf("Referer" to "http://r2/", "User-Agent" to "Box 1"), one.headers)
        // With no name after the comma, the channel is named by its position.
        assertEquals("Channel 2", two.name)
        assertEquals("Music", two.group)
        // A header value with a stray % is skipped; the channel stays.
        assertEquals(emptyMap<String, String>(), LiveTv.parseM3u("src", "#EXTINF:-1,A\nhttp://s/a|User-Agent=100%").single().headers)
    }

    @Test
    fun xmltvTimesHonourTheirOffset() {
        // 01:00 at +0100 is midnight UTC, or 0 ms. Without an offset, the same clock time is read
        // as UTC, giving 3,600,000 ms. A null time gives 0.
        assertEquals(0L, LiveTv.xmltvTime("19700101010000 +0100"))
        assertEquals(3_600_000L, LiveTv.xmltvTime("19700101010000"))
        assertEquals(0L, LiveTv.xmltvTime(null))
    }

    @Test
    fun webPagesBecomeEmbeds() {
        // Only the URL matters here; the other Channel fields are filler.
        fun embed(url: String) = LiveTv.webEmbed(LiveTv.Channel("k", "s", "n", null, null, url))
        // The fields are the label, the kind and the video id.
        assertEquals(LiveTv.WebEmbed("YouTube", "youtube-video", "abcdefghijk"), embed("https://www.youtube.com/watch?v=abcdefghijk"))
        assertEquals("youtube-video", embed("https://youtu.be/abcdefghijk")?.kind)
        assertEquals("twitch", embed("https://www.twitch.tv/SomeOne")?.kind)
        assertNull(embed("http://example.com/live.m3u8"))
    }
}

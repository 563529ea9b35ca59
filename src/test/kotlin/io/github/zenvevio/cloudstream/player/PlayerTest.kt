package io.github.zenvevio.cloudstream.player

import android.os.Looper
import com.elvarex.cloudstream3.utils.newExtractorLink
import io.github.zenvevio.cloudstream.Engine
import io.github.zenvevio.cloudstream.Library
import io.github.zenvevio.cloudstream.Settings
import io.github.zenvevio.cloudstream.StremioAddons
import io.github.zenvevio.cloudstream.StremioApi
import io.github.zenvevio.standin.StremioAddonStandIn
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PlayerTest {
    companion object {
        private val addon = StremioAddonStandIn()
        private lateinit var base: String

        @BeforeClass @JvmStatic fun start() { base = addon.start() }
        @AfterClass @JvmStatic fun stop() { addon.stop() }
    }

    @Test
    fun addOnStreamPlaysOnExoAndLeavingSavesThePosition() {
        Settings.preferredQuality = 1080 // the playable 1080p link ranks first (a failover would go to VLC, which exits here)
        val api = runBlocking { StremioAddons.install("$base/manifest.json") }
            .let { a -> StremioAddons.apis().filterIsInstance<StremioApi>().single { it.addon.url == a.url } }
        val response = runBlocking { api.load(api.search("quiet").single().url) }!!
        val playable = Engine.playables(response).single()
        val c = PlayerController(api, response, playable, false, false)
        for (i in 0 until 300) {
            if (c.started && c.length > 0L) break
            Thread.sleep(50)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        }
        c.pause()
        assertEquals(EngineKind.EXO, c.engine.kind)
        assertEquals(600_000L, c.length) // the stand-in's 600 s WAV, as ExoPlayer read it
        assertEquals(listOf("Stand-in · 1080p", "Stand-in mirror · 720p"), c.ranked().map { it.name })
        c.seekTo(300_000L)
        c.release()
        val saved = Library.progress(api.name, playable.data)!!
        assertEquals(600.0, saved.duration, 0.5)
        assertTrue(saved.position >= 300.0)
    }

    @Test
    fun linksRankKnownQualitiesUpToThePreferenceFirst() {
        Settings.preferredQuality = 720
        Settings.audioLanguage = ""
        val links = listOf(1080, 720, 0, 480).map { q -> newExtractorLink("S", "$q", "http://127.0.0.1/$q") { quality = q } }
        assertEquals(listOf("720", "480", "1080", "0"), Engine.rank(links).map { it.name })
    }
}

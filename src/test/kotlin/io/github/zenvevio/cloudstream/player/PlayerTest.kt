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
    fun linksRankKnownQualitiesUpToThePreferenceFirst() {
        Settings.preferredQuality = 720
        Settings.audioLanguage = ""
        val links = listOf(1080, 720, 0, 480).map { q -> newExtractorLink("S", "$q", "http://127.0.0.1/$q") { quality = q } }
        assertEquals(listOf("720", "480", "1080", "0"), Engine.rank(links).map { it.name })
    }
}

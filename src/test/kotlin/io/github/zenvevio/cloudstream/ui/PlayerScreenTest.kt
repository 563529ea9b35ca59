/*
 * Plays a generated silent WAV file as episode 1 of a two-episode series with autoplay on and the
 * sleep timer set, then checks that the player stays on episode 1. The provider's loadLinks
 * returns one link to that file, so playback needs no network. The looper's clock is pushed
 * forward a second per step until the timer turns off, then compose time is run on before Nav.top
 * is checked.
 */
package io.github.zenvevio.cloudstream.ui

import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.junit4.createComposeRule
import com.elvarex.cloudstream3.MainAPI
import com.elvarex.cloudstream3.SubtitleFile
import com.elvarex.cloudstream3.TvType
import com.elvarex.cloudstream3.newEpisode
import com.elvarex.cloudstream3.newTvSeriesLoadResponse
import com.elvarex.cloudstream3.utils.ExtractorLink
import com.elvarex.cloudstream3.utils.newExtractorLink
import io.github.zenvevio.cloudstream.Engine
import io.github.zenvevio.cloudstream.Settings
import io.github.zenvevio.cloudstream.player.EngineKind
import io.github.zenvevio.cloudstream.player.PlayerSource
import io.github.zenvevio.cloudstream.player.SleepTimer
import java.io.File
import java.time.Duration
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PlayerScreenTest {
    @get:Rule val compose = createComposeRule()

    /** Over five minutes of silence (8 kHz, 8 bit): long enough for a next-episode countdown. */
    private val episode by lazy { File(RuntimeEnvironment.getApplication().cacheDir, "episode.wav") }

    /**
     * 310 seconds at 8000 one-byte samples per second makes 2,480,000 data bytes. A 44-byte RIFF
     * header goes before them, and its size field is the data plus 36.
     */
    private fun writeEpisode() = episode.apply {
        val data = 8000 * 310
        // Each sample byte is -128, which is 0x80, the midpoint of unsigned 8-bit audio, so the
        // file is silent.
        writeBytes(ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN)
            .put("RIFF".toByteArray()).putInt(36 + data).put("WAVEfmt ".toByteArray()).putInt(16)
            .putShort(1).putShort(1).putInt(8000).putInt(8000).putShort(1).putShort(8)
            .put("data".toByteArray()).putInt(data).array() + ByteArray(data) { -128 })
    }

    private val api = object : MainAPI() {
        override var name = "Episodes"
        override var mainUrl = "http://127.0.0.1"
        override suspend fun loadLinks(data: String, isCasting: Boolean, subtitleCallback: (SubtitleFile) -> Unit, callback: (ExtractorLink) -> Unit): Boolean {
            // The same file is returned for any episode data, so both episodes play it.
            callback(newExtractorLink(name, "wav", Uri.fromFile(episode).toString()))
            return true
        }
    }

    @Test
    fun sleepAtTheEndOfTheEpisodeStopsThereWithoutPlayingTheNext() {
        writeEpisode()
        val r = api.newTvSeriesLoadResponse("Show", "show", TvType.TvSeries,
            listOf(api.newEpisode("e1") { season = 1; episode = 1 }, api.newEpisode("e2") { season = 1; episode = 2 }))
        val first = Screen.Player(api, r, Engine.playables(r)[0])
        // Pushed onto the navigation stack so the last check can tell whether the player moved on
        // to another entry.
        Nav.stack += first
        Settings.autoPlayNext = true
        Settings.setEngineFor(PlayerSource.FILE.key, EngineKind.VLC.name) // its stand-in plays on the looper's clock
        // The wait below ends only when SleepTimer.on turns false.
        SleepTimer.set(-1)
        compose.setContent { PlayerScreen(first) }
        // A second of the looper's clock a step, so the episode ends within seconds.
        compose.waitUntil(180_000) { Thread.sleep(50); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); !SleepTimer.on }
        // Runs compose time 15 seconds on, so a countdown begun at the end would have run out
        // before the check.
        compose.mainClock.advanceTimeBy(15_000)
        shadowOf(Looper.getMainLooper()).idle()
        // Still the first player screen: no next episode was pushed.
        assertEquals(first, Nav.top)
    }
}

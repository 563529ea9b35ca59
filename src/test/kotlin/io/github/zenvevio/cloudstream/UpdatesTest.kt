/*
 * Tests Updates against a local GitHubReleasesServer that is started before each test and stopped
 * after it. A check from an older version returns a release. downloadAndInstall writes that
 * release to the cache and opens a package installer session. A failed session is expected to show
 * up in GlitchReport's steps.
 */
package io.github.zenvevio.cloudstream

import android.os.Looper
import io.github.zenvevio.standin.GitHubReleasesServer
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class UpdatesTest {
    private val releases = GitHubReleasesServer()

    /**
     * Each test starts on the release channel, which the first test relies on to skip the
     * pre-release.
     */
    @Before fun setUp() { releases.start(); Updates.setChannel("release") }
    @After fun tearDown() { releases.stop() }

    @Test fun `a check finds the newer release, downloads it and hands it to the installer`() {
        val release = runBlocking { Updates.check("13.0.1") }!!
        // The newest published release; the newer pre-release is not offered.
        assertEquals("13.1.0", release.version)
        // The download reports its progress on the main thread, so the looper runs meanwhile.
        @OptIn(kotlinx.coroutines.DelicateCoroutinesApi::class)
        val job = GlobalScope.async(Dispatchers.IO) { Updates.downloadAndInstall(release) }
        // Spins until the job ends, idling the looper every 10 ms; the await after it only
        // rethrows any failure from the job.
        while (!job.isCompleted) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10) }
        runBlocking { job.await() }
        assertEquals("stand-in APK 13.1.0", File(App.context.cacheDir, "updates/streamgoat-update.apk").readText())
        val installer = App.context.packageManager.packageInstaller
        // single() fails the test unless exactly one install session was opened.
        val session = installer.allSessions.single()
        // The installer's answer reaches UpdateReceiver, which tells the user.
        shadowOf(installer).setSessionFails(session.sessionId)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(GlitchReport.steps().any { "The update didn't install" in it })
    }

    @Test fun `no release is offered when the installed version is current`() {
        // A leading v is ignored, so v13.1.0 matches the newest release and nothing is offered.
        assertNull(runBlocking { Updates.check("v13.1.0") })
    }

    @Test fun `versions compare part by part as numbers`() {
        assertTrue(Updates.newer("v1.10.0", "1.9.2"))
        // A -2 suffix makes 1.4.0-2 newer than 1.4.0, while 1.4 is not newer than 1.4.0.
        assertTrue(Updates.newer("1.4.0-2", "1.4.0"))
        assertFalse(Updates.newer("v1.4", "1.4.0"))
        assertFalse(Updates.newer("1.3.9", "v1.4.0"))
    }
}

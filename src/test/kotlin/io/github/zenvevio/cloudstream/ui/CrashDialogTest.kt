/*
 * Sends a crash through the app's uncaught-exception handler and checks the report it leaves for
 * the next start. The dialog has to show the error message, the engine given to playing is blamed
 * only for its url, and dismiss clears pending. playing(null) runs after the crash, so the dialog
 * can only show what the crash saved.
 */
package io.github.zenvevio.cloudstream.ui

import android.os.Looper
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import io.github.zenvevio.cloudstream.CrashReport
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CrashDialogTest {
    @get:Rule val compose = createComposeRule()

    /** A crash on a thread, as the app's handler sees it, with no other handler behind it. */
    private fun crash(error: Throwable) {
        val before = Thread.getDefaultUncaughtExceptionHandler()
        // Cleared first so install finds no earlier handler to chain to, and the runner's own
        // handler never sees the error. The old handler is put back afterwards.
        Thread.setDefaultUncaughtExceptionHandler(null)
        CrashReport.install()
        // Calls the installed handler directly on the current thread instead of throwing, so the
        // test keeps running.
        Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), error)
        Thread.setDefaultUncaughtExceptionHandler(before)
    }

    @Test fun `after a crash the next start offers the report`() {
        CrashReport.playing("Heat (1995)", "http://127.0.0.1/heat.m3u8", "VLC")
        crash(IllegalStateException("decoder gone"))
        CrashReport.playing(null)
        compose.setContent { CrashDialog() }
        // Runs posted main-looper work so the dialog has read the saved report before any text is
        // queried.
        shadowOf(Looper.getMainLooper()).idle()
        compose.onNodeWithText("Stream Goat closed unexpectedly").assertExists()
        assertTrue(compose.onAllNodesWithText("decoder gone", substring = true).fetchSemanticsNodes().isNotEmpty())
        // The player avoids the engine that crashed, on that url only.
        assertEquals("VLC", CrashReport.crashedEngine("http://127.0.0.1/heat.m3u8"))
        assertNull(CrashReport.crashedEngine("http://127.0.0.1/other.m3u8"))
        // Dismissing must drop the pending report, as the check below shows.
        CrashReport.dismiss()
        assertNull(CrashReport.pending)
    }
}

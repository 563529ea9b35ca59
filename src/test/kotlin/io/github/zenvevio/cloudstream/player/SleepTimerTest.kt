/*
 * Checks SleepTimer's two modes, a stop after a set number of minutes and end of episode (set with
 * -1), and the label shown for each.
 */
package io.github.zenvevio.cloudstream.player

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SleepTimerTest {
    /** A timed stop and "end of episode" exclude each other; the label rounds minutes up. */
    @Test fun modesAndLabel() {
        SleepTimer.set(30)
        assertFalse(SleepTimer.atEnd)
        // 1 ms short of 30 minutes left shows "30 min", and 61 s shows "2 min", so partial minutes
        // round up.
        assertEquals("30 min", SleepTimer.label(SleepTimer.until - 30 * 60_000L + 1))
        assertEquals("2 min", SleepTimer.label(SleepTimer.until - 61_000L))
        SleepTimer.set(-1)
        assertTrue(SleepTimer.on && SleepTimer.atEnd)
        // End-of-episode mode clears the deadline to 0.
        assertEquals(0L, SleepTimer.until)
        assertEquals("End of episode", SleepTimer.label())
        SleepTimer.off()
        assertFalse(SleepTimer.on)
        assertNull(SleepTimer.label())
    }
}

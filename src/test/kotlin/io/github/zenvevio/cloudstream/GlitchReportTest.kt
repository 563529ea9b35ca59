/*
 * Checks GlitchReport on two things. A report is built from the recorded steps and a scrubbed log
 * line, and an issue link is built from the report text. GlitchReport keeps its steps in shared
 * state, so the first test sees every step recorded during the run.
 */
package io.github.zenvevio.cloudstream

import java.net.URLDecoder
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GlitchReportTest {
    @Test fun `a report collects the steps and the scrubbed log`() {
        // Twenty-five steps are recorded, numbered 0 to 24.
        repeat(25) { GlitchReport.step("Opened page $it") }
        val steps = GlitchReport.steps()
        // Only the newest twenty are kept.
        assertTrue(steps.size == 20 && steps.last().endsWith("Opened page 24"))
        val report = GlitchReport.reportText(
            GlitchReport.Draft("Settings: network", steps, null),
            null,
            // The log reaches the report as logTail hands it on: each line scrubbed by redact.
            GlitchReport.redact("W/net: refused api_key=abc123 for me@example.org"),
        )
        assertTrue(report.contains("Screen: Settings: network"))
        assertTrue(report.contains("Opened page 24") && !report.contains("Opened page 12\n"))
        // The api_key value is replaced by an ellipsis, and both halves of the e-mail address are
        // masked.
        assertTrue(report.contains("api_key=…") && report.contains("…@…"))
        assertFalse(report.contains("abc123") || report.contains("me@example.org"))
    }

    @Test fun `a problem needs a sentence, and the issue link carries it`() {
        // A single word does not count as a described problem, while a short sentence does.
        assertFalse(GlitchReport.described("broken"))
        assertTrue(GlitchReport.described("the poster row is empty"))
        // The body has a 9000-character run, and the last argument caps it so no run of 101 x's
        // survives. The title is taken from the "Screen:" line.
        val url = GlitchReport.issueUrl("", "App 1\nScreen: Home\n" + "x".repeat(9000), false, 100)
        // The link is URL-encoded, so it is decoded before its text is searched.
        val decoded = URLDecoder.decode(url, "UTF-8")
        assertTrue(decoded.contains("title=Glitch: Home"))
        assertFalse(decoded.contains("x".repeat(101)))
    }
}

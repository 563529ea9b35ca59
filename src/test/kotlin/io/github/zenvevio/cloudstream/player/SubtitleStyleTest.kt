package io.github.zenvevio.cloudstream.player

import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SubtitleStyleTest {
    private val srt = "\uFEFF1\r\n00:00:01,000 --> 00:00:03,000\r\n[DOOR CREAKS]\r\nJOHN: Hello (laughs) world .\r\n\r\n" +
        "2\n00:00:04,000 --> 00:00:06,000\n\u266a La la la \u266a\n\n" +
        "3\n00:00:07,000 --> 00:00:09,000\nSubtitles by someone\n\n" +
        "4\n00:00:10,000 --> 00:00:12,000\n<i>Good</i> night\n"

    /** Sound descriptions, songs, speaker labels and ads go; cues left empty are dropped and renumbered. */
    @Test fun cleaningRules() {
        val out = SubtitleStyle.clean(srt, SubtitleStyle.Clean(noCaptions = true, noAds = true))
        assertEquals("1\n00:00:01,000 --> 00:00:03,000\nHello world.\n\n2\n00:00:10,000 --> 00:00:12,000\n<i>Good</i> night\n\n", out)
    }

    /** Upper case leaves tags alone; italic wraps lines not already italic. */
    @Test fun upperCaseAndItalic() {
        assertEquals(listOf("<i>GOOD</i> NIGHT"), SubtitleStyle.cleanLines(listOf("<i>Good</i> night"), SubtitleStyle.Clean(noAds = false, uppercase = true)))
        assertEquals(listOf("<i>Hi</i>"), SubtitleStyle.cleanLines(listOf("Hi"), SubtitleStyle.Clean(noAds = false, italic = true)))
    }

    /** WEBVTT keeps its header and cue ids; ASS and inactive cleaning return the text itself. */
    @Test fun formatsKept() {
        val vtt = "WEBVTT\n\nintro\n00:01.000 --> 00:03.000\n(sighs)\nHey\n"
        assertEquals("WEBVTT\n\nintro\n00:01.000 --> 00:03.000\nHey\n\n", SubtitleStyle.clean(vtt, SubtitleStyle.Clean(noCaptions = true)))
        val ass = "[Script Info]\nTitle: x\n\n[Events]\nDialogue: 0,0:00:01.00,0:00:02.00,Default,,0,0,0,,Hi\n"
        assertSame(ass, SubtitleStyle.clean(ass, SubtitleStyle.Clean(noCaptions = true)))
        assertSame(srt, SubtitleStyle.clean(srt, SubtitleStyle.Clean(noAds = false)))
    }
}

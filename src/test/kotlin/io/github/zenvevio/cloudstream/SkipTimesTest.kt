package io.github.zenvevio.cloudstream

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SkipTimesTest {
    /** Open bounds run from 0 or to the length, bad entries drop, kinds mix in start order. */
    @Test fun introDbSegments() {
        val json = """{"credits":[{"start_ms":1700000,"end_ms":null}],"intro":[{"start_ms":60000,"end_ms":90000},{"start_ms":5,"end_ms":5}],
            "recap":[{"start_ms":null,"end_ms":40000}]}"""
        val s = SkipTimes.parseIntroDb(json, 1_800_000L)
        assertEquals(listOf(SkipTimes.Kind.RECAP, SkipTimes.Kind.INTRO, SkipTimes.Kind.CREDITS), s.map { it.kind })
        assertEquals(0L to 40_000L, s[0].start to s[0].end)
        assertEquals(1_800_000L, s[2].end)
    }
}

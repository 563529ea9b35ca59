package io.github.zenvevio.cloudstream.player

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HlsVariantsTest {
    private val master = """
        #EXTM3U
        #EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID="a",NAME="en",URI="aud/en.m3u8"
        #EXT-X-STREAM-INF:BANDWIDTH=800000,RESOLUTION=640x360,AUDIO="a"
        low.m3u8
        #EXT-X-STREAM-INF:BANDWIDTH=5000000,RESOLUTION=1920x1080,AUDIO="a"
        hi.m3u8
        #EXT-X-STREAM-INF:BANDWIDTH=4000000,RESOLUTION=1920x1080,AUDIO="a"
        hi-b.m3u8
    """.trimIndent()

    /** The quality sheet's list: one variant per height, the best bandwidth kept, highest first, urls absolute. */
    @Test fun qualitiesFromAMasterPlaylist() {
        val m = HlsVariants.parse(master, "https://cdn.test/v/master.m3u8")!!
        assertEquals(listOf(1080, 360), m.variants.map { it.height })
        assertEquals("https://cdn.test/v/hi.m3u8", m.variants[0].url)
        assertTrue(m.separateAudio)
        // The single-quality copy keeps the audio rendition and only the chosen variant.
        val single = HlsVariants.single(m, m.variants[1]) { "proxy:$it" }
        assertTrue("URI=\"proxy:https://cdn.test/v/aud/en.m3u8\"" in single)
        assertTrue("low.m3u8" in single && "hi.m3u8" !in single)
    }

    /** A backup stream under the same info line is not written a second time. */
    @Test fun aRepeatedInfoLineKeepsOneVariant() {
        val m = HlsVariants.parse(master.replace("BANDWIDTH=4000000", "BANDWIDTH=5000000"), "https://cdn.test/v/master.m3u8")!!
        val single = HlsVariants.single(m, m.variants[0])
        assertEquals(listOf("https://cdn.test/v/hi.m3u8"), single.lines().filter { it.endsWith(".m3u8") })
    }

    /** A media playlist, or a master with one quality, offers nothing to choose. */
    @Test fun nothingToChoose() {
        assertNull(HlsVariants.parse("#EXTM3U\n#EXTINF:4,\na.ts\n", "https://cdn.test/x.m3u8"))
        assertNull(HlsVariants.parse("#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=1\nonly.m3u8\n", "https://cdn.test/x.m3u8"))
    }

    /** An inline master (a data: url) is read without a request. */
    @Test fun inlineMasterIsFetchedWithoutNetwork() {
        val url = "data:application/vnd.apple.mpegurl;base64," +
            android.util.Base64.encodeToString(master.toByteArray(), android.util.Base64.NO_WRAP)
        val m = HlsVariants.fetch(url, mapOf("Referer" to "https://site.test/page/"))!!
        assertEquals("https://site.test/page/low.m3u8", m.variants[1].url)
    }
}

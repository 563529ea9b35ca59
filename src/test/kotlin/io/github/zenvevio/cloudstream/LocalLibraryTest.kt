/*
 * Checks LocalLibrary, which scans the device's videos through MediaStore, groups them into movies
 * and series, and plays them through LocalApi. A ContentProvider registered under the MediaStore
 * authority answers the scan with four fixed rows. The scan's titles are keyed, load turns a
 * "local:" key into a page, and loadLinks hands on the file's URI. The other tests call group and
 * yearOf directly on Video values.
 */
package io.github.zenvevio.cloudstream

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.provider.MediaStore
import com.elvarex.cloudstream3.TvSeriesLoadResponse
import com.elvarex.cloudstream3.utils.ExtractorLink
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LocalLibraryTest {
    /** The device's video table: id, file name, path, duration, size, date added. */
    class Videos : ContentProvider() {
        override fun onCreate() = true
        /**
         * Ignores the selection and returns the same four rows every time. MatrixCursor matches
         * each value to the projection's columns by position, so the rows line up only when the
         * requested columns come in this order.
         */
        override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?): Cursor =
            MatrixCursor(projection).apply {
                // Durations are in milliseconds. The 20-second clip in the last row is expected
                // not to become a title.
                addRow(arrayOf(1L, "Breaking.Bad.S01E02.720p.mkv", "/sdcard/Breaking Bad/Breaking.Bad.S01E02.720p.mkv", 2_800_000L, 1L, 300L))
                // The season comes from the "Season 1" folder and the show from the folder above
                // it. The test expects this file to come first even though it was added earlier
                // than S01E02.
                addRow(arrayOf(2L, "E01.mkv", "/sdcard/Breaking Bad/Season 1/E01.mkv", 2_800_000L, 1L, 200L))
                addRow(arrayOf(3L, "The.Matrix.1999.1080p.BluRay.x264.mkv", "/sdcard/Movies/The.Matrix.1999.1080p.BluRay.x264.mkv", 8_000_000L, 1L, 100L))
                addRow(arrayOf(4L, "clip.mp4", "/sdcard/DCIM/clip.mp4", 20_000L, 1L, 400L))
            }
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
    }

    @Test fun `device videos group into titles and one plays through LocalApi`() = runBlocking {
        // Registers Videos so MediaStore queries reach it.
        Robolectric.setupContentProvider(Videos::class.java, MediaStore.AUTHORITY)
        val titles = LocalLibrary.scan()
        assertEquals(listOf("Breaking Bad", "The Matrix"), titles.map { it.name }.sorted())
        val show = titles.first { it.series }
        assertEquals(listOf(1 to 1, 1 to 2), show.episodes.map { it.season to it.episode })

        val api = LocalApi()
        val page = api.load("local:" + show.key) as TvSeriesLoadResponse
        val links = mutableListOf<ExtractorLink>()
        assertTrue(api.loadLinks(page.episodes.first().data, false, {}) { links += it })
        // The link's URL is the video's own URI.
        assertEquals(show.episodes.first().video.uri, links.single().url)
    }

    /**
     * Every video gets the same duration, size and date; only the name and folder vary.
     */
    private fun video(name: String, folder: String = "/sdcard/Movies") = LocalLibrary.Video("content://media/$name", name, folder, 3_000_000L, 1L, 0L)

    @Test fun `file names give series, seasons and episodes`() {
        // Two copies of S02E05 at different qualities count as one episode. "2x06" gives season 2,
        // episode 6. "Episode 7" takes its season and show from its folders.
        val titles = LocalLibrary.group(listOf(
            video("Show.Name.s02e05.1080p.mkv"),
            video("Show Name 2x06.mp4"),
            video("Episode 7.mkv", "/sdcard/Show Name/Season 2"),
            video("Show.Name.S02E05.720p.mkv"),
        ))
        val show = titles.single()
        assertEquals("Show Name", show.name)
        assertEquals(listOf(2 to 5, 2 to 6, 2 to 7), show.episodes.map { it.season to it.episode })
    }

    @Test fun `file names give movie titles and years`() {
        // The bracketed tag, dots, brackets and quality words are removed, and the year is read
        // from the parentheses.
        val movie = LocalLibrary.group(listOf(video("[YTS] The.Matrix.(1999).1080p.BluRay.x264.mkv"))).single()
        assertEquals("The Matrix", movie.name)
        assertEquals(1999, movie.year)
        // A name made only of a number stays the title rather than being read as a year alone.
        val numbered = LocalLibrary.group(listOf(video("2012.mkv"))).single()
        assertEquals("2012", numbered.name)
        assertNull(LocalLibrary.yearOf("Heat.mkv"))
    }
}

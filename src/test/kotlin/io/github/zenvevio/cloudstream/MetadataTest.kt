/*
 * Checks Metadata's title cleaning, its automatic and user-chosen matching, its handling of a
 * failing lookup and its key check. Each test runs against the TMDB and Cinemeta servers in
 * servers, started before and stopped after every test. Metadata holds the key and a cache across
 * calls, so start resets both before every test. A test that points the TMDB server at other data
 * through the standin.tmdb.data property clears it in a finally block, so later calls and tests
 * read the default file again.
 */
package io.github.zenvevio.cloudstream

import com.elvarex.cloudstream3.MovieLoadResponse
import com.elvarex.cloudstream3.MovieSearchResponse
import com.elvarex.cloudstream3.TvType
import io.github.zenvevio.standin.CinemetaServer
import io.github.zenvevio.standin.TmdbServer
import java.io.File
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MetadataTest {
    private val servers = listOf(TmdbServer(), CinemetaServer())

    @Before fun start() {
        servers.forEach { it.start() }
        // testKey at the end expects this key to be accepted, so it must be one the TMDB server
        // takes.
        Metadata.tmdbKey = "0f1e2d3c4b5a69788796a5b4c3d2e1f0"
        // Clears cached results so a test cannot see another test's results.
        Metadata.clearCache()
    }

    @After fun stop() = servers.forEach { it.stop() }

    @Test
    fun cleanTitleStripsReleaseTagsBracketsAndEpisodeMarks() {
        // cleanTitle returns the cleaned title and the year it found. Here the dots become spaces
        // and the year and the tags after it are dropped.
        assertEquals("The Matrix", Metadata.cleanTitle("The.Matrix.1999.1080p.BluRay.x264").first)
        // The bracketed group, the episode mark, the year in parentheses and the WEB-DL tag all
        // go.
        assertEquals("Game of Thrones", Metadata.cleanTitle("[Group] Game of Thrones S01E02 (2011) WEB-DL").first)
        assertEquals("Amelie", Metadata.cleanTitle("Amelie - Hindi Dubbed").first)
        // A title that is only a year keeps it rather than searching for nothing.
        assertEquals("1917", Metadata.cleanTitle("1917").first)
    }

    @Test
    fun cleanTitleFindsTheReleaseYear() {
        assertEquals(1999, Metadata.cleanTitle("The Matrix (1999)").second)
        assertEquals(2011, Metadata.cleanTitle("Game.of.Thrones.2011.S01").second)
        assertNull(Metadata.cleanTitle("Ocean's 8").second)
        // "8" is too short to be a year, and 1234 inside "12345" is not taken as one.
        assertNull(Metadata.cleanTitle("Room 12345").second)
    }

    @Test
    fun detailsComeFromTheAutomaticMatchWithCastSimilarAndImdbRating() = runBlocking {
        // The name carries release tags, so details must clean it before it can match id 603.
        val r = MovieLoadResponse("The.Matrix.1999.720p", "https://src/matrix", "Src", TvType.Movie, "m")
        val info = Metadata.details(r)
        assertEquals(603, info.tmdbId)
        assertEquals(listOf("Keanu Reeves", "Carrie-Anne Moss"), info.cast.map { it.name })
        assertEquals(listOf("The Matrix Reloaded"), info.similar.map { it.title })
        // The IMDb rating check needs both servers running.
        assertEquals(8.7, info.imdbRating)
        assertEquals("https://www.youtube.com/watch?v=m8e-FF8MsqU", info.trailer)
        // A path TMDB gives as null is no picture, not ".../null".
        val data = JSONObject(File("stubs/data/tmdb.json").readText())
        // Sets the first cast member's profile_path to JSON null in a copy of the data.
        data.getJSONArray("titles").getJSONObject(0).getJSONObject("credits").getJSONArray("cast").getJSONObject(0)
            .put("profile_path", JSONObject.NULL)
        // This assertion depends on the second details call reading the edited file rather than
        // reusing the first call's result.
        System.setProperty("standin.tmdb.data", File.createTempFile("tmdb", ".json").apply { writeText(data.toString()) }.path)
        try {
            assertNull(Metadata.details(r).cast.first().photo)
        } finally { System.clearProperty("standin.tmdb.data") }
    }

    @Test
    fun aBusyTmdbIsNotStoredAsAMiss() = runBlocking {
        val item = MovieSearchResponse("The Matrix", "https://src/matrix", "Src", TvType.Movie)
        // Without its data file the stand-in answers 500.
        System.setProperty("standin.tmdb.data", "no-such-file.json")
        try {
            // A thrown error and a null result both count as no answer here.
            assertNull(runCatching { Metadata.posterIds(item) }.getOrNull())
        } finally { System.clearProperty("standin.tmdb.data") }
        // With the property cleared, the same item resolves to 603, so the failed lookup was not
        // kept as a miss.
        assertEquals(603, Metadata.posterIds(item)?.first)
    }

    @Test
    fun aChosenMatchReplacesTheAutomaticOneAndCanBeUndone() = runBlocking {
        val r = MovieLoadResponse("Matrix", "https://src/wrong", "Src", TvType.Movie, "m")
        // single() fails unless the search returns exactly one candidate.
        val picked = Metadata.searchCandidates("Matrix Reloaded").single()
        // Choices are keyed by apiName and url, not by title.
        Metadata.chooseMatch(r.apiName, r.url, picked)
        assertEquals("movie" to 604, Metadata.chosenMatch(r.apiName, r.url))
        // The chosen id 604 overrides the title "Matrix", which would otherwise match
        // automatically.
        assertEquals("The Matrix Reloaded", Metadata.details(r).title)
        // No match at all: automatching stays off for this title.
        Metadata.chooseMatch(r.apiName, r.url, null)
        // A null choice is stored as null to 0, which differs from having no entry.
        assertEquals(null to 0, Metadata.chosenMatch(r.apiName, r.url))
        assertNull(Metadata.details(r).tmdbId)
        Metadata.chooseMatch(r.apiName, r.url, null, automatic = true)
        // automatic = true removes the entry, so matching is automatic again.
        assertNull(Metadata.chosenMatch(r.apiName, r.url))
    }

    @Test
    fun aKeyTmdbRefusesIsReportedInvalid() = runBlocking {
        // The TMDB server refuses this key, and testKey reports it as invalid.
        assertEquals("Invalid key", Metadata.testKey("ffffffffffffffffffffffffffffffff"))
        assertEquals("Key works", Metadata.testKey(Metadata.tmdbKey))
    }
}

package io.github.zenvevio.cloudstream

import com.elvarex.cloudstream3.MainAPI
import com.elvarex.cloudstream3.TvType
import com.elvarex.cloudstream3.newMovieLoadResponse
import io.github.zenvevio.standin.WeTrakrStandIn
import android.os.Looper
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WeTrakrTest {
    private val api = object : MainAPI() { override var name = "Film source"; override var mainUrl = "http://127.0.0.1" }
    private fun movie(name: String, imdb: String) = runBlocking {
        newMovieLoadResponse(api, name, "http://127.0.0.1/$imdb", TvType.Movie, imdb) { addImdbId(imdb) }
    }

    /** A mark made offline, then connect by device code and "Sync now": the stand-in has it, and its history is watched here. */
    @Test fun `connect by device code, then Sync now pushes a mark and pulls one into the Library`() = runBlocking {
        WeTrakrSync.forget() // the mirror is held in memory, and an earlier test's marks stay in it
        val server = WeTrakrStandIn()
        server.start()
        try {
            val shawshank = movie("The Shawshank Redemption", "tt0111161")
            pushWork(shawshank, listOf(Playable("Film", "tt0111161")))
            assertTrue(WeTrakr.awaitApproval(WeTrakr.requestDeviceCode()))
            WeTrakr.syncNow()
            assertEquals("tt0111161", server.sent.single().getJSONObject("ids").getString("imdb"))
            val matrix = movie("The Matrix", "tt0133093")
            // apply marks on the main thread, which this test holds: it runs apart while the looper idles.
            val marked = App.scope.async { WeTrakrSync.apply(api.name, matrix, listOf(Playable("Film", "tt0133093"))) }
            while (!marked.isCompleted) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(50) }
            assertEquals(1, marked.await())
            assertTrue(Library.isWatched(api.name, "tt0133093"))
        } finally { server.stop() }
    }

    /** The recent map keeps the newest watch of a title; at the same instant, the later episode. */
    @Test fun `pulled watches merge by time, then by episode`() {
        val into = JSONObject()
        WeTrakrSync.noteRecent(into, "tt1", null, "2024-04-02T19:00:00Z", "Show", 1, 2)
        WeTrakrSync.noteRecent(into, "tt1", null, "2024-04-01T19:00:00Z", "Show", 1, 5)
        assertEquals(2, into.getJSONObject("tt1").getInt("n"))
        WeTrakrSync.noteRecent(into, "tt1", null, "2024-04-02T19:00:00Z", null, 1, 3)
        assertEquals(3, into.getJSONObject("tt1").getInt("n"))
        assertEquals("Show", into.getJSONObject("tt1").getString("title"))
    }
}

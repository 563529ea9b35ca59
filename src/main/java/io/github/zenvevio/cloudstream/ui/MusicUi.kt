/*
 * Holds the Music tab's screen state as Compose snapshot state in a single object, so composables
 * that read these fields recompose when handlers assign them. Alongside the state it keeps fixed
 * mood and genre labels and a color palette picked by index. Helpers turn a list id into its
 * tracks and its display name. The built-in library ids are resolved from favourites, downloads
 * and song history on every call, so they always reflect the current stores.
 */
package io.github.zenvevio.cloudstream.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import io.github.zenvevio.cloudstream.HistoryStore
import io.github.zenvevio.cloudstream.Music
import io.github.zenvevio.cloudstream.MusicCharts
import io.github.zenvevio.cloudstream.MusicLibrary
import io.github.zenvevio.cloudstream.WebHistory

/**
 * UI state of the Music tab.
 */
internal object MusicUi {
    var charts by mutableStateOf("" to emptyList<MusicCharts.Chart>())
    var page by mutableStateOf("home")
    var quickPicks by mutableStateOf<List<Music.Track>>(emptyList())
    var searching by mutableStateOf(false)
    var query by mutableStateOf("")
    var results by mutableStateOf<List<Music.Track>>(emptyList())
    var busy by mutableStateOf(false)
    var error by mutableStateOf<String?>(null)
    var mood by mutableStateOf<Pair<String, List<Music.Track>>?>(null) // mood/genre → its playlist
    /** Id of the list that is open, if any. */
    var openList by mutableStateOf<String?>(null)
    /** Whether the full-screen player is open. */
    var playerOpen by mutableStateOf(false)
    var menuFor by mutableStateOf<Music.Track?>(null)
    /** The playlist a song's menu was opened in; without a song (menuFor null), that playlist's own menu. */
    var menuPlaylist by mutableStateOf<String?>(null)
    var saveFor by mutableStateOf<Music.Track?>(null)
    var newPlaylist by mutableStateOf(false)
    val moods = listOf(
        "Energize", "Relax", "Feel good", "Party", "Commute",
        "Workout", "Romance", "Sad", "Focus", "Sleep",
    )
    val genres = listOf(
        "Bollywood & Indian", "Punjabi", "Pop", "Hip-hop", "Romance", "Indie & alternative",
        "Chill", "Classical", "Sufi & Qawwali", "Rock", "Lo-fi", "Ghazal",
        "Arabic", "K-Pop", "Soundtracks", "Workout",
    )
    /**
     * Sixteen ARGB values, one for each entry in genres.
     */
    private val genreColors = listOf(
        0xFF7C4DFF, 0xFFFF4081, 0xFFE53935, 0xFFFF6D00, 0xFF00BFA5,
        0xFF9E9E9E, 0xFF40C4FF, 0xFFBDBDBD, 0xFF66BB6A, 0xFFD50000, 0xFF8D6E63, 0xFFFFD600,
        0xFFFF7043, 0xFFEC407A, 0xFF26C6DA, 0xFFFFAB00,
    )
    /**
     * The index wraps modulo the palette size, so i = 17 gets the second color.
     */
    fun genreColor(i: Int): Color = Color(genreColors[i % genreColors.size])
    /**
     * Copies id, title, subtitle and image from each history entry and sets the last Track field
     * to 0L.
     */
    fun tracks(items: List<HistoryStore.Entry>): List<Music.Track> =
        items.map { Music.Track(it.id, it.title, it.subtitle, it.image, 0L) }
    /** Fixed library lists resolve live on each read; any other id is a
     *  saved playlist. */
    fun listTracks(id: String): List<Music.Track> = when (id) {
        "fav" -> tracks(MusicLibrary.favourites.items)
        "dl" -> tracks(MusicLibrary.downloads.items)
        "recent" -> tracks(WebHistory.songs.items.take(100))
        else -> MusicLibrary.playlists[id] ?: emptyList()
    }
    /**
     * Any id other than the three built-in ones, such as a saved playlist's, is returned unchanged
     * as its display name.
     */
    /** Opens the library list [id] ("fav", "dl", "recent" or a playlist's name). */
    fun openPlaylist(id: String) { openList = id }

    fun listName(id: String) = when (id) {
        "fav" -> "Liked songs"; "dl" -> "Downloaded"; "recent" -> "Recently played"
        else -> id
    }
}

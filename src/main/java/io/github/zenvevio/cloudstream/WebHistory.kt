package io.github.zenvevio.cloudstream

// Song history, kept in its own store.
object WebHistory {
    /**
     * Stored under its own name, so song entries stay apart from other histories.
     */
    val songs = HistoryStore("music_history", 300)
}

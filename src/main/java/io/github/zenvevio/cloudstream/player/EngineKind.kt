package io.github.zenvevio.cloudstream.player

/**
 * The two playback engines this player can use, each with a display [label] and a
 * short [detail] describing what it is good for.
 */
enum class EngineKind(val label: String, val detail: String) {
    /**
     * Entry order fixes each ordinal and the values() order, so reordering changes both.
     */
    EXO("ExoPlayer", "What the official CloudStream app uses: extensions are made for it"),
    VLC("VLC", "Plays almost anything; best for Live TV, torrents and files"),
}

package io.github.zenvevio.cloudstream.player

/** An audio or subtitle track as an engine lists it: its engine-native [id] and a display [name]. */
data class TrackInfo(val id: Int, val name: String)

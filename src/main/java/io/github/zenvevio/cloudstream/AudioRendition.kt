package io.github.zenvevio.cloudstream

/** An audio rendition: its URI, its language and whether it is the default one. */
data class AudioRendition(val uri: String, val lang: String, val default: Boolean)

package io.github.zenvevio.cloudstream

/**
 * One playable item of a title: a movie, a stream or an episode. [label] is what lists show
 * (e.g. "S2E5 · Pilot"); [data] is what the provider's loadLinks takes.
 */
data class Playable(
    val label: String,
    val data: String,
    val season: Int? = null,
    val episode: Int? = null,
    val name: String? = null,
    val posterUrl: String? = null,
    val description: String? = null,
    val dub: String? = null,
)

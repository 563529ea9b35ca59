/*
 * Fetches one title's TMDB details in the UI language, with credits, videos, images and more
 * appended in one request.
 */
package io.github.zenvevio.cloudstream

private suspend fun fullDetails(type: String, id: Int) = Metadata.tmdb(
    "/$type/$id", mapOf(
        "language" to Metadata.language,
        "append_to_response" to "credits,videos,images,recommendations,external_ids," +
                if (type == "movie") "release_dates" else "content_ratings",
        "include_image_language" to Metadata.language.take(2) + ",en,null",
    ),
)

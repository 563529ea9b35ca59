package io.github.zenvevio.cloudstream.player

import java.util.UUID

/** DRM scheme and license details for a stream. */
data class Drm(
    val uuid: UUID,
    val kid: String?,
    val key: String?,
    val kty: String?,
    val licenseUrl: String?,
    val keyRequestParameters: Map<String, String>,
)

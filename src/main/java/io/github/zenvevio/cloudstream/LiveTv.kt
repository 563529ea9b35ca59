package io.github.zenvevio.cloudstream

import org.json.JSONObject

/**
 * A null object gives an empty map.
 */
fun JSONObject?.toStringMap(): Map<String, String> =
    this?.let { json -> json.keys()?.asSequence()?.associateWith { json.getString(it) } } ?: emptyMap()

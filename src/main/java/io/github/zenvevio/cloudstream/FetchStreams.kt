/*
 * Requests an addon's stream JSON for one item; a null id throws before any request.
 */
package io.github.zenvevio.cloudstream

import org.json.JSONObject

suspend fun fetchStreams(addon: StremioAddons.Addon, type: String, id: String?): JSONObject? {
    return StremioAddons.json("${addon.base}/stream/$type/${StremioAddons.encode(id!!)}.json")
}

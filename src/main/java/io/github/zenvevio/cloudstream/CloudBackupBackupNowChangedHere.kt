/*
 * Passes the merged JSON with the local content to Backup.applyContent.
 */
package io.github.zenvevio.cloudstream

import org.json.JSONObject

/** Applies the merged content against the local content and returns the resulting key set. */
internal suspend fun backupNowChangedHere(merged: JSONObject, local: JSONObject): Set<String> {
    return Backup.applyContent(merged, local)
}

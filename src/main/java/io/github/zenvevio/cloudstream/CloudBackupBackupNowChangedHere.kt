/*
 * Unwraps the merged JSON from its Ref holder and passes it with the local content to
 * Backup.applyContent.
 */
package io.github.zenvevio.cloudstream

import kotlin.jvm.internal.Ref
import org.json.JSONObject

/** Applies the merged content against the local content and returns the resulting key set. */
internal suspend fun backupNowChangedHere(merged: Ref.ObjectRef<JSONObject>, local: JSONObject): Set<String> {
    return Backup.applyContent(merged.element, local)
}

/*
 * Builds local backup content by exporting, taking the stores, then merging them with
 * BackupMerge.content.
 */
package io.github.zenvevio.cloudstream

import org.json.JSONObject

internal suspend fun backupNowLocal(): JSONObject {
    return BackupMerge.content(Backup.stores(Backup.export()))
}

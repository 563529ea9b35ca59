/*
 * Suspends while Backup.export builds the backup content, returning it as text.
 */
package io.github.zenvevio.cloudstream

internal suspend fun backupContent(): String = Backup.export()

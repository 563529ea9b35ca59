/*
 * Runs CloudBackup.soonNow once from a suspending context, with no other work.
 */
package io.github.zenvevio.cloudstream

internal suspend fun soonBackup() {
    CloudBackup.soonNow()
}

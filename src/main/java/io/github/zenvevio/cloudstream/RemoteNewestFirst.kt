/*
 * Orders remote backups newest first by comparing b's time against a's.
 */
package io.github.zenvevio.cloudstream

private class RemoteNewestFirst : Comparator<CloudBackup.Remote> {
    override fun compare(a: CloudBackup.Remote, b: CloudBackup.Remote): Int = b.time.compareTo(a.time)
}

/*
 * Orders remotes by shared, highest first, by swapping the compareValues arguments.
 */
package io.github.zenvevio.cloudstream

import java.util.Comparator

class SharedDescendingComparator : Comparator<CloudBackup.Remote> {
    override fun compare(a: CloudBackup.Remote, b: CloudBackup.Remote): Int = compareValues(b.shared, a.shared)
}

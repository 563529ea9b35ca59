/*
 * Keeps the last loaded home rows in process memory so they can be read again without reloading.
 */
package io.github.zenvevio.cloudstream.ui

import io.github.zenvevio.cloudstream.MdbList
import io.github.zenvevio.cloudstream.UpNext

/**
 * In-memory copies of the Up Next and MDBList home rows, each paired with
 * the key string it was loaded for.
 */
object HomeRowsMemory {
    /**
     * Starts with an empty key and no items until assigned.
     */
    var upNext: Pair<String, List<UpNext.Item>> = "" to emptyList()
    var mdb: Pair<String, List<MdbList.Row>> = "" to emptyList()
}

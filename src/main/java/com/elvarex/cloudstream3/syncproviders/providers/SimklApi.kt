/*
 * Simkl sync provider; it only overrides SyncAPI's name, id prefix and sync-id name.
 */
package com.elvarex.cloudstream3.syncproviders.providers

import com.elvarex.cloudstream3.syncproviders.SyncAPI

class SimklApi: SyncAPI() {
    override val name = "Simkl"
    override val idPrefix = "simkl"
    override val syncIdName = "Simkl"
}

/*
 * Kitsu sync provider; it only overrides SyncAPI's name, id prefix and sync-id name.
 */
package com.elvarex.cloudstream3.syncproviders.providers

import com.elvarex.cloudstream3.syncproviders.SyncAPI

class KitsuApi: SyncAPI() {
    override val name = "Kitsu"
    override val idPrefix = "kitsu"
    override val syncIdName = "Kitsu"
}

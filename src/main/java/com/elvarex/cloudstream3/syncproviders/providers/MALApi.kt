/*
 * MAL sync provider; it only overrides SyncAPI's name, id prefix and sync-id name.
 */
package com.elvarex.cloudstream3.syncproviders.providers

import com.elvarex.cloudstream3.syncproviders.SyncAPI

class MALApi: SyncAPI() {
    override val name = "MAL"
    override val idPrefix = "mal"
    override val syncIdName = "MAL"
}

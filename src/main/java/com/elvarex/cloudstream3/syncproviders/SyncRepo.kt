package com.elvarex.cloudstream3.syncproviders

class SyncRepo( override val api: SyncAPI) : AuthRepo(api) {
    /**
     * Some Api's sync ids has other names then the generic "SyncAPI"
     **/
    val syncIdName = api.syncIdName

    /**
     * Always succeeds with null, so callers must treat null as no library.
     */
    suspend fun library(): Result<SyncAPI.LibraryMetadata?> {
        return Result.success(null)
    }
}

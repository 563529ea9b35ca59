/*
 * Wraps a SyncAPI; authUser here always returns null.
 */
package com.elvarex.cloudstream3.syncproviders

open class AuthRepo(
    open val api: SyncAPI
) {
    fun authUser(): AuthUser? = null
}

/*
 * Resolves a metadata hit from an IMDb id by delegating to Metadata.findByImdb.
 */
package io.github.zenvevio.cloudstream

private suspend fun hitByImdb(id: String) = Metadata.findByImdb(id)

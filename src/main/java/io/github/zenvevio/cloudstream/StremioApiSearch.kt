/*
 * Queries an addon catalog's search endpoint, with id and query encoded, and turns the returned
 * metas into search results.
 */
package io.github.zenvevio.cloudstream

import com.elvarex.cloudstream3.SearchResponse

internal suspend fun StremioApi.searchMetas(
    catalog: StremioAddons.Catalog,
    query: String,
): List<SearchResponse> =
    StremioAddons.json("${addon.base}/catalog/${catalog.type}/${StremioAddons.encode(catalog.id)}/search=${StremioAddons.encode(query)}.json")
        .metas(catalog.type)

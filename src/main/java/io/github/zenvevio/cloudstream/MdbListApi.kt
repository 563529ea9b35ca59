/*
 * Exposes the user's lists as a provider that has only a home page. On page 1, getMainPage turns
 * each row from MdbList.rows() into a home page list, and it returns an empty, final response for
 * any later page. Search always returns nothing and load returns null, so the items show only in
 * the home rows.
 */
package io.github.zenvevio.cloudstream

import com.elvarex.cloudstream3.HomePageList
import com.elvarex.cloudstream3.HomePageResponse
import com.elvarex.cloudstream3.LoadResponse
import com.elvarex.cloudstream3.MainAPI
import com.elvarex.cloudstream3.MainPageData
import com.elvarex.cloudstream3.MainPageRequest
import com.elvarex.cloudstream3.SearchResponse
import com.elvarex.cloudstream3.TvType
import com.elvarex.cloudstream3.newHomePageResponse

/** MDBList: the user's own lists as home page rows. */
class MdbListApi : MainAPI() {
    override var name = "MDBList"
    override var mainUrl = "https://mdblist.com"
    override var lang = "en"
    override val hasMainPage = true
    override val supportedTypes = setOf(TvType.Movie, TvType.TvSeries)
    override val mainPage = listOf(MainPageData("Your lists", "all"))

    override suspend fun getMainPage(page: Int, request: MainPageRequest): HomePageResponse {
        // Later pages come back empty with hasNext false, so paging stops after the first request.
        if (page > 1) return newHomePageResponse(request, emptyList(), false)
        return HomePageResponse(MdbList.rows().map { HomePageList(it.title, it.items) }, false)
    }

    override suspend fun search(query: String): List<SearchResponse> = emptyList()
    override suspend fun load(url: String): LoadResponse? = null
}

package io.github.zenvevio.cloudstream

import com.elvarex.cloudstream3.LoadResponse
import com.elvarex.cloudstream3.MainAPI

/** The provider's own `load`. */
internal suspend fun loadBody(api: MainAPI, url: String): LoadResponse? = api.load(url)

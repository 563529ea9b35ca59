package io.github.zenvevio.cloudstream.ui

import com.elvarex.cloudstream3.MainAPI

// A provider's test state, drawn by ProviderRowItem. Mutable so the list entry
// can be updated in place as results arrive.
data class Row(
    val api: MainAPI,
    var state: Int = 0,
    var detail: String = "Waiting",
)

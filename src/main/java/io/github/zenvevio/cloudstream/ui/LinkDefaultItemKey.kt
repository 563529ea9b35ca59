package io.github.zenvevio.cloudstream.ui

import com.elvarex.cloudstream3.utils.ExtractorLink

// `key` omitted → stable by index.
private val LinkDefaultItemKey: (ExtractorLink) -> Any? = { _ -> null }

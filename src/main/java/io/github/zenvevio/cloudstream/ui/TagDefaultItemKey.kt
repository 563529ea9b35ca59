package io.github.zenvevio.cloudstream.ui

// `key` omitted → stable by index.
private val TagDefaultItemKey: (String) -> Any? = { _ -> null }

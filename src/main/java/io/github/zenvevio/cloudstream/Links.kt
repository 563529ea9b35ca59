package io.github.zenvevio.cloudstream

import com.elvarex.cloudstream3.SubtitleFile
import com.elvarex.cloudstream3.utils.ExtractorLink

/** Streaming links and subtitles. */
data class Links(
    val links: List<ExtractorLink>,
    val subtitles: List<SubtitleFile>,
)

/*
 * Builds a tap handler that passes the link's name, source and list index to pick.
 */
package io.github.zenvevio.cloudstream.ui

import com.elvarex.cloudstream3.utils.ExtractorLink
import io.github.zenvevio.cloudstream.Downloads

private fun PickChoiceAction(req: DownloadsUi.Request?, link: ExtractorLink, index: Int) =
    { pick(req, Downloads.Choice(link.name, link.source, index)) }

package io.github.zenvevio.cloudstream

import android.app.Activity
import android.view.Display
import com.elvarex.cloudstream3.utils.ExtractorLink

/** The screen's HDR support and when video is drawn on an HDR surface. */
object Picture {
    private val hdrSource = Regex("""(?i)\b(hdr(10)?\+?|dv|dolby ?vision|hlg)\b""")

    /** The HDR kinds the activity's screen reports, by name; empty without an activity or support. */
    @Suppress("DEPRECATION")
    fun screenHdrTypes(activity: Activity?): List<String> {
        val display = activity?.windowManager?.defaultDisplay ?: return emptyList()
        val types = display.hdrCapabilities?.supportedHdrTypes ?: return emptyList()
        return types.map {
            when (it) {
                Display.HdrCapabilities.HDR_TYPE_DOLBY_VISION -> "Dolby Vision"
                Display.HdrCapabilities.HDR_TYPE_HDR10 -> "HDR10"
                Display.HdrCapabilities.HDR_TYPE_HLG -> "HLG"
                Display.HdrCapabilities.HDR_TYPE_HDR10_PLUS -> "HDR10+"
                else -> "HDR"
            }
        }
    }

    /** Settings' HDR output: off never, always on an HDR screen, auto for sources marked HDR or Dolby Vision. */
    fun useHdrSurface(link: ExtractorLink?, screenHdr: Boolean): Boolean = when (Settings.hdrOutput) {
        "OFF" -> false
        "ON" -> screenHdr
        else -> screenHdr && link != null && hdrSource.containsMatchIn("${link.name} ${link.source}")
    }
}

package io.github.zenvevio.cloudstream

import android.util.Base64
import java.net.URLDecoder

/** `data:` URLs, which some providers hand out holding a whole playlist inline. */
object DataUrl {
    /** The text a `data:` URL holds (base64 or percent-encoded), or null for any other URL. */
    fun decode(url: String): String? {
        if (!url.startsWith("data:", ignoreCase = true)) return null
        val comma = url.indexOf(',').takeIf { it > 0 } ?: return null
        val meta = url.substring(5, comma)
        val payload = url.substring(comma + 1)
        return runCatching {
            if (meta.endsWith(";base64", ignoreCase = true)) Base64.decode(payload, Base64.DEFAULT).decodeToString()
            else URLDecoder.decode(payload.replace("+", "%2B"), "UTF-8")
        }.getOrNull()
    }
}

package io.github.zenvevio.cloudstream.player

import android.net.Uri
import com.elvarex.cloudstream3.utils.ExtractorLink
import io.github.zenvevio.cloudstream.App
import io.github.zenvevio.cloudstream.StreamProxy
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File

/**
 * Switches the stream to the quality [v] by playing the link again. A master
 * with separate audio gets a single-quality playlist written to the cache,
 * its entries routed through the proxy; otherwise the variant URL is played
 * directly. A null [v] plays the link without a chosen variant.
 */
internal suspend fun PlayerController.setQualityVariant(
  v: HlsVariants.Variant?,
  m: HlsVariants.Master,
  link: ExtractorLink,
) {
  // A null v gives a null URL. Writing the playlist file is blocking I/O, hence Dispatchers.IO.
  val url = if (v == null) null else if (m.separateAudio) withContext(Dispatchers.IO) {
    val headers = headersOf(link)
    val text = HlsVariants.single(m, v) { StreamProxy.wrap(it, headers) }
    // The name comes from the variant URL's hash, so picking the same variant again overwrites one
    // file instead of adding another.
    val f = File(App.context.cacheDir, "quality-${v.url.hashCode()}.m3u8")
    f.writeText(text)
    Uri.fromFile(f).toString()
  } else v.url
  variant = v
  play(link, url)
}

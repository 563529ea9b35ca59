/*
 * Hands a resolved stream to a Google Cast receiver, and falls back to the caller's own player
 * when Play Services or a session is missing. available gates context, and both connected and play
 * go through context, so any lookup failure comes back as false or null instead of throwing. play
 * sends every remote link through StreamProxy before loading it, and ended tells the proxy to
 * stop. Options gives the Cast framework its receiver id.
 */
package io.github.zenvevio.cloudstream

import android.content.Context
import android.net.Uri
import androidx.mediarouter.app.MediaRouteChooserDialog

import com.google.android.gms.cast.MediaInfo
import com.google.android.gms.cast.MediaLoadRequestData
import com.google.android.gms.cast.MediaMetadata
import com.google.android.gms.cast.framework.CastContext
import com.google.android.gms.cast.framework.CastOptions
import com.google.android.gms.cast.framework.CastState
import com.google.android.gms.cast.framework.CastStateListener
import com.google.android.gms.cast.framework.OptionsProvider
import com.google.android.gms.cast.framework.SessionProvider
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.common.images.WebImage
import com.elvarex.cloudstream3.utils.ExtractorLink
import com.elvarex.cloudstream3.utils.ExtractorLinkType

/**
 * Cast a resolved link to a Cast-compatible receiver via the Google Cast SDK. Optional:
 * if the SDK or a receiver is unavailable the caller keeps its internal player.
 */
object Cast {

    fun available(context: Context): Boolean {
        // On TV this returns false, so context, connected and play also report null or false
        // there.
        if (App.isTv()) return false
        return try {
            GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) ==
                ConnectionResult.SUCCESS
        } catch (_: Throwable) {
            // Any throwable from the Play Services check is treated as unavailable.
            false
        }
    }

    fun context(context: Context): CastContext? {
        if (!available(context)) return null
        return try {
            // A failure to get the shared instance becomes null, so callers only need a null
            // check.
            CastContext.getSharedInstance(context)
        } catch (_: Throwable) {
            null
        }
    }

    fun connected(context: Context): Boolean =
        context(context)?.sessionManager?.currentCastSession?.isConnected == true

    /** The Cast framework's device chooser, where the user picks a receiver before play. */
    fun choose(context: Context) {
        val selector = context(context)?.mergedSelector ?: return
        MediaRouteChooserDialog(context).apply { routeSelector = selector }.show()
    }

    /** Casting stops when the receiver's session ends. */
    private val stopped = CastStateListener { if (it == CastState.NOT_CONNECTED) ended() }

    /** True once playback was handed to a receiver; false → caller plays internally. */
    fun play(
        context: Context,
        link: ExtractorLink,
        title: String,
        subtitle: String?,
        poster: String?,
        positionMs: Long,
    ): Boolean {
        // With no connected session there is no media client to load into, so the caller keeps
        // playing internally.
        val client = context(context)?.sessionManager?.currentCastSession?.remoteMediaClient ?: return false
        // Listened to once, however often play is called.
        context(context)?.apply { removeCastStateListener(stopped); addCastStateListener(stopped) }
        // HLS is detected by link type or by the path with its query removed, so "a/b.m3u8?t=1"
        // counts as HLS.
        val isHls = link.type == ExtractorLinkType.M3U8 ||
            link.url.substringBefore('?').endsWith(".m3u8")
        // Local files can't be cast; every other link is served to the receiver through the stream proxy.
        val url = when {
            link.url.startsWith("file:") || link.url.startsWith("content:") -> return false
            else -> StreamProxy.wrapForCast(link.url, link.allHeaders) ?: return false
        }
        val md = MediaMetadata(MediaMetadata.MEDIA_TYPE_MOVIE).apply {
            putString(MediaMetadata.KEY_TITLE, title)
            subtitle?.let { putString(MediaMetadata.KEY_SUBTITLE, it) }
            (poster?.takeIf { it.startsWith("http") })?.let { addImage(WebImage(Uri.parse(it))) }
        }
        // The stream type is always buffered, and the content type is HLS or else mp4.
        val info = MediaInfo.Builder(url)
            .setStreamType(MediaInfo.STREAM_TYPE_BUFFERED)
            .setContentType(if (isHls) "application/x-mpegURL" else "video/mp4")
            .setMetadata(md)
            .build()
        // The load request autoplays from the saved position, and a negative position is clamped
        // to zero.
        client.load(MediaLoadRequestData.Builder()
            .setMediaInfo(info)
            .setAutoplay(true)
            .setCurrentTime(positionMs.coerceAtLeast(0L))
            .build())
        // The load request is not awaited, so true only means it was sent.
        return true
    }

    /** Stop casting → stop streaming through the proxy. */
    fun ended() {
        StreamProxy.stopCasting()
    }

    /** Default Media Receiver app id. */
    class Options : OptionsProvider {
        override fun getCastOptions(context: Context): CastOptions =
            CastOptions.Builder().setReceiverApplicationId("CC1AD845").build()

        /**
         * Null means no session providers beyond the Cast defaults.
         */
        override fun getAdditionalSessionProviders(context: Context): MutableList<SessionProvider>? = null
    }
}

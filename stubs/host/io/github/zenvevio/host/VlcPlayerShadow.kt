// Stand-in for libVLC's native media player (a Robolectric shadow of org.videolan.libvlc.MediaPlayer): it opens the media
// and runs a clock over it, as the native player would; the app's own code and libVLC's Java layer do the rest.
package io.github.zenvevio.host

import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import java.io.BufferedInputStream
import java.io.File
import java.io.InputStream
import java.net.URL
import javax.sound.sampled.AudioSystem
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import org.videolan.libvlc.MediaPlayer
import org.videolan.libvlc.MediaPlayer.Event
import org.videolan.libvlc.interfaces.IMedia

/**
 * `play` opens the player's media (a file, a content URI or an http(s) URL; one that can't be opened gives
 * EncounteredError) and reports Playing, LengthChanged and TimeChanged as the clock runs, then EndReached at the
 * stream's length, which a WAV header gives (other media, such as a live HLS list, have none and play on); `pause`,
 * `stop` and `time` pause, stop and seek it. Events go out through libVLC's own dispatch, on the main looper.
 */
@Implements(value = MediaPlayer::class, isInAndroidSdk = false)
class VlcPlayerShadow {
    @RealObject lateinit var real: MediaPlayer
    private val main = Handler(Looper.getMainLooper())
    private var opened: IMedia? = null
    private var state = IMedia.State.NothingSpecial
    private var length = 0L
    /** The position at [since] on the clock. */
    private var from = 0L
    private var since = 0L
    private val tick = object : Runnable {
        override fun run() = synchronized(this@VlcPlayerShadow) {
            val t = getTime()
            event(Event.TimeChanged, t)
            if (length in 1..t) { from = length; state = IMedia.State.Ended; event(Event.EndReached) } else main.postDelayed(this, 250)
            Unit
        }
    }

    @Implementation @Synchronized fun play() {
        val media = ReflectionHelpers.getField<IMedia?>(real, "mMedia") ?: return
        if (media === opened && state == IMedia.State.Playing) return
        if (media !== opened || state != IMedia.State.Paused) {
            main.removeCallbacks(tick)
            opened = media; from = 0
            length = runCatching { open(media.uri).use(::wavLength) }.getOrElse {
                state = IMedia.State.Error; event(Event.EncounteredError); return
            }
            if (length > 0) event(Event.LengthChanged, length)
        }
        state = IMedia.State.Playing; since = SystemClock.uptimeMillis()
        event(Event.Playing)
        main.post(tick)
    }

    @Implementation @Synchronized fun pause() {
        if (state != IMedia.State.Playing) return
        from = getTime(); state = IMedia.State.Paused
        main.removeCallbacks(tick)
        event(Event.Paused)
    }

    @Implementation @Synchronized fun stop() {
        main.removeCallbacks(tick)
        val was = state
        state = IMedia.State.Stopped; from = 0
        if (was == IMedia.State.Playing || was == IMedia.State.Paused) event(Event.Stopped)
    }

    @Implementation @Synchronized fun nativeSetTime(time: Long, fast: Boolean): Long {
        from = time.coerceIn(0, if (length > 0) length else Long.MAX_VALUE); since = SystemClock.uptimeMillis()
        event(Event.TimeChanged, from)
        return from
    }

    @Implementation @Synchronized fun getTime(): Long =
        if (state == IMedia.State.Playing) (from + SystemClock.uptimeMillis() - since).let { if (length > 0) minOf(it, length) else it } else from

    @Implementation fun getLength(): Long = length
    @Implementation fun isPlaying(): Boolean = state == IMedia.State.Playing
    @Implementation fun getPlayerState(): Int = state

    private fun open(uri: Uri): InputStream = when (uri.scheme) {
        null, "file" -> File(uri.path!!).inputStream()
        "content" -> RuntimeEnvironment.getApplication().contentResolver.openInputStream(uri)!!
        "http", "https" -> URL(uri.toString()).openConnection().apply { connectTimeout = 5000; readTimeout = 10000 }.getInputStream()
        else -> error("can't open $uri")
    }

    /** The length in ms a WAV header gives, or 0 for a stream of another kind. */
    private fun wavLength(input: InputStream): Long = runCatching {
        AudioSystem.getAudioFileFormat(BufferedInputStream(input)).run { (frameLength * 1000L / format.frameRate).toLong() }
    }.getOrDefault(0L)

    /** Hands an event to libVLC's Java layer as the native player does. */
    private fun event(type: Int, arg: Long = 0) {
        ReflectionHelpers.callInstanceMethod<Any>(Class.forName("org.videolan.libvlc.VLCObject"), real, "dispatchEventFromNative",
            ClassParameter.from(Int::class.javaPrimitiveType, type), ClassParameter.from(Long::class.javaPrimitiveType, arg),
            ClassParameter.from(Long::class.javaPrimitiveType, 0L), ClassParameter.from(Float::class.javaPrimitiveType, 0f),
            ClassParameter.from(String::class.java, null))
    }
}

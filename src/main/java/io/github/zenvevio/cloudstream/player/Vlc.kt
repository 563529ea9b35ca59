package io.github.zenvevio.cloudstream.player

import io.github.zenvevio.cloudstream.App
import org.videolan.libvlc.LibVLC

/** The one libvlc instance the app shares, created on first use. */
object Vlc {
  @Volatile private var instance: LibVLC? = null

  // The subtitle style the instance was built with.
  @Volatile var look: SubtitleStyle.Look? = null
    private set

  /**
   * The first read needs no lock. Inside the lock the check is repeated so that two racing callers
   * build only one LibVLC.
   */
  val lib: LibVLC get() {
    instance?.let { return it }
    return synchronized(this) {
      instance ?: run {
        val made = SubtitleStyle.current()
        // look is set before instance is published, so anyone who sees the instance also sees its
        // look.
        look = made
        LibVLC(App.context, arrayListOf(
          "--http-reconnect",
          "--network-caching=1500",
          "--audio-time-stretch",
          "--subsdec-encoding=UTF-8",
        ).apply { addAll(SubtitleStyle.vlcOptions(made)) })
      }.also { instance = it }
    }
  }

  /**
   * Drops the shared instance so the next caller builds a fresh one with the
   * current subtitle options; the old one is released on the VLC thread.
   */
  fun restart() {
    // The swap happens under the lock, so only one caller gets the old instance to release.
    val stale = synchronized(this) {
      val old = instance
      instance = null
      old
    }
    if (stale == null) return
    VlcThread.run { stale.release() }
  }
}

/*
 * Runs a foreground service whose notification shows the track in Music.current with previous,
 * play-pause, next and stop buttons. update starts the service, and onCreate goes foreground at
 * once. Each later start runs onStartCommand, which hands a button's action to Music. It then
 * removes the notification and stops when no track is current, or reposts the notification with
 * fresh state. Every notification is rebuilt from Music.current and Music.playing.
 */
package io.github.zenvevio.cloudstream

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

/**
 * Foreground service holding the "music" notification (previous / play-pause / next / stop)
 * shown while a track is current.
 */
class MusicService : Service() {
    companion object {
        /**
         * The same ID is used by startForeground and notify, so each refresh replaces the
         * foreground notification in place.
         */
        private const val ID = 4207
        private const val CHANNEL = "music"
        private const val ACTION_TOGGLE = "toggle"
        private const val ACTION_NEXT = "next"
        private const val ACTION_PREVIOUS = "previous"
        private const val ACTION_STOP = "stop"

        /** Create the silent, low-importance notification channel. */
        private fun channel(c: Context) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
            c.getSystemService(NotificationManager::class.java)?.createNotificationChannel(
                NotificationChannel(CHANNEL, "Music", NotificationManager.IMPORTANCE_LOW)
            )
        }

        /** Start (or refresh) the foreground service. Safe to call from anywhere. */
        fun update(c: Context = App.context) {
            // Failures to start, such as a foreground start the system refuses, are swallowed and
            // leave no notification.
            runCatching {
                ContextCompat.startForegroundService(c, Intent(c, MusicService::class.java))
            }
        }
    }

    override fun onCreate() {
        super.onCreate()
        channel(this)
        // Go foreground right away, as startForegroundService requires.
        val boot = build()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(ID, boot, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK)
        } else {
            startForeground(ID, boot)
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // The intent sent by update has no action, so it matches no branch and only refreshes the
        // notification.
        when (intent?.action) {
            ACTION_TOGGLE -> Music.toggle()
            ACTION_NEXT -> Music.next()
            ACTION_PREVIOUS -> Music.previous()
            ACTION_STOP -> {
                Music.stop()
                return START_NOT_STICKY
            }
        }
        if (Music.current == null) {
            stopForeground(STOP_FOREGROUND_REMOVE)
            stopSelf()
            return START_NOT_STICKY
        }
        getSystemService(NotificationManager::class.java)?.notify(ID, build())
        // NOT_STICKY keeps the system from restarting the service with a null intent after it is
        // killed.
        return START_NOT_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * Each button gets its own request code from its action name; FLAG_IMMUTABLE is required for
     * PendingIntents on newer Android versions.
     */
    private fun action(icon: Int, label: String, name: String) = NotificationCompat.Action(
        icon, label,
        PendingIntent.getService(
            this, name.hashCode(),
            Intent(this, MusicService::class.java).setAction(name),
            PendingIntent.FLAG_IMMUTABLE
        )
    )

    private fun build(): Notification {
        val track = Music.current
        // SINGLE_TOP reuses MainActivity when it is already on top instead of stacking a new copy.
        val open = PendingIntent.getActivity(
            this, 0,
            Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
            PendingIntent.FLAG_IMMUTABLE
        )
        // The toggle button follows Music.playing: while playing it shows the pause icon and
        // "Pause", otherwise the play icon and "Play".
        return NotificationCompat.Builder(this, CHANNEL)
            .setSmallIcon(android.R.drawable.ic_media_play)
            .setContentTitle(track?.title ?: "Music")
            .setContentText(track?.artist ?: "")
            .setContentIntent(open)
            .setOngoing(Music.playing) // swipable once paused
            .setSilent(true)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .addAction(action(android.R.drawable.ic_media_previous, "Previous", ACTION_PREVIOUS))
            .addAction(
                action(
                    if (Music.playing) android.R.drawable.ic_media_pause else android.R.drawable.ic_media_play,
                    if (Music.playing) "Pause" else "Play",
                    ACTION_TOGGLE
                )
            )
            .addAction(action(android.R.drawable.ic_media_next, "Next", ACTION_NEXT))
            .addAction(action(android.R.drawable.ic_menu_close_clear_cancel, "Stop", ACTION_STOP))
            .build()
    }
}

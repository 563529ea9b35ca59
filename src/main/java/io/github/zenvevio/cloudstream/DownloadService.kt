/*
 * Downloads.ensure starts the service through startForegroundService. onCreate creates the
 * channel, goes foreground and subscribes to Downloads.onChange, and each start command runs
 * Downloads.schedule and then forces a notification update. Every refresh reads Downloads.active()
 * again, so the notification and the decision to stop always follow the queue, and the service
 * keeps no copy of it.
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
 * Foreground service that keeps the app alive while downloads are queued or running, with a
 * "downloads" notification showing their progress. It stops itself once none is left.
 */
class DownloadService : Service() {
    companion object {
        private const val ID = 4208
        private const val CHANNEL = "downloads"

        @Volatile private var running = false

        /** Starts the service when there is download work and it isn't running yet. */
        fun ensure(c: Context = App.context) {
            if (running || Downloads.active().isEmpty()) return
            // The flag is set before the start call, so a second ensure made meanwhile returns
            // early. If the start throws, the flag is cleared so a later call can try again.
            running = true
            runCatching {
                ContextCompat.startForegroundService(c, Intent(c, DownloadService::class.java))
            }.onFailure { running = false }
        }
    }

    /**
     * The handle returned by Downloads.onChange. onDestroy calls it so changes stop reaching a
     * destroyed service.
     */
    private var unsubscribe: (() -> Unit)? = null
    private var lastNotify = 0L

    override fun onCreate() {
        super.onCreate()
        // The flag is set here as well, which covers starts that didn't go through ensure.
        running = true
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getSystemService(NotificationManager::class.java)?.createNotificationChannel(
                NotificationChannel(CHANNEL, "Downloads", NotificationManager.IMPORTANCE_LOW)
            )
        }
        // Go foreground right away, as startForegroundService requires.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ApiModelOutline0.startDownloadForeground(this, ID, build(), ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        } else {
            startForeground(ID, build())
        }
        unsubscribe = Downloads.onChange { refresh() }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Runs the queue: starts whatever the parallel limit allows.
        Downloads.schedule()
        refresh(force = true)
        // The system won't recreate the service after killing it, so only a later ensure starts it
        // again.
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        unsubscribe?.invoke()
        running = false
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    /** Updates the notification (at most once a second), or stops when no work is left. */
    private fun refresh(force: Boolean = false) {
        if (Downloads.active().isEmpty()) {
            // The flag is cleared before stopping, so the next ensure starts a new service.
            running = false
            ApiModelOutline0.stopDownloadForeground(this, STOP_FOREGROUND_REMOVE)
            stopSelf()
            return
        }
        val now = System.currentTimeMillis()
        // For example, after a notify at 10000 ms, a change at 10400 is skipped and one at 11000
        // is shown. Forced refreshes skip this check.
        if (!force && now - lastNotify < 1000L) return
        lastNotify = now
        getSystemService(NotificationManager::class.java)?.notify(ID, build())
    }

    private fun build(): Notification {
        val active = Downloads.active()
        val first = active.firstOrNull()
        // Only the first active download's progress is shown. A missing one becomes -1, which
        // makes the bar indeterminate, and 0.42 shows as 42 of 100.
        val progress = first?.progress ?: -1.0
        val open = PendingIntent.getActivity(
            this, 0,
            (packageManager.getLaunchIntentForPackage(packageName) ?: Intent()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
            PendingIntent.FLAG_IMMUTABLE
        )
        return NotificationCompat.Builder(this, CHANNEL)
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .setContentTitle(if (active.size > 1) "Downloading ${active.size} titles" else "Downloading")
            .setContentText(first?.let { listOfNotNull(it.title, it.label).joinToString(" · ") } ?: "")
            .setProgress(100, (progress * 100).toInt().coerceAtLeast(0), progress < 0)
            .setContentIntent(open)
            .setOngoing(true)
            .setSilent(true)
            .build()
    }
}

/*
 * Keeps a foreground service running while capture is active and signals callers through a
 * one-shot latch. start replaces the latch and launches the service. onStartCommand posts an
 * ongoing notification, enters the foreground and counts the latch down. awaitStarted blocks on
 * the latch, and stop and onDestroy swap in a fresh one. The latch lives in the companion, so
 * every caller in the process shares one state.
 */
package dev.bradanor.airsoft.screencapture

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * Foreground service of type `mediaProjection` kept running while screen capture is active.
 * [awaitStarted] waits until it has entered the foreground.
 */
class ScreenCaptureService : Service() {
  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    // Notification channels exist only from API 26. Creating a channel whose id already exists
    // does nothing, so repeated starts are harmless.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
      nm.createNotificationChannel(
          NotificationChannel(
              "sentinel_capture",
              "Sentinel capture",
              NotificationManager.IMPORTANCE_LOW,
          ),
      )
    }
    // The builder that takes a channel id exists only from API 26 too.
    val n: Notification =
        (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
              Notification.Builder(this, "sentinel_capture")
            } else {
              @Suppress("DEPRECATION") Notification.Builder(this)
            })
            .setContentTitle("Sentinel")
            .setContentText("Captura de pantalla de depuración activa")
            .setSmallIcon(android.R.drawable.ic_menu_camera)
            .setOngoing(true)
            .build()
    // From API 29 the media-projection service type is passed explicitly to startForeground.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      startForeground(
          NOTIFICATION_ID,
          n,
          ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION,
      )
    } else {
      startForeground(NOTIFICATION_ID, n)
    }
    // The latch is released only after startForeground, so a true result from awaitStarted means
    // the service is already in the foreground.
    started.countDown()
    // If the process is killed, the system does not restart the service, and start must be called
    // again.
    return Service.START_NOT_STICKY
  }

  override fun onDestroy() {
    super.onDestroy()
    reset()
  }

  override fun onBind(intent: Intent?): IBinder? = null

  companion object {
    private const val NOTIFICATION_ID = 10560783

    /**
     * Volatile so that a latch replaced on one thread is seen by waiters on other threads.
     */
    @Volatile private var started = CountDownLatch(1)

    @JvmStatic
    fun reset() {
      started = CountDownLatch(1)
    }

    @JvmStatic
    fun start(context: Context) {
      // The latch is reset before launching, so a countdown left from an earlier run cannot
      // satisfy this run's awaitStarted.
      reset()
      val i = Intent(context, ScreenCaptureService::class.java)
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        context.startForegroundService(i)
      } else {
        context.startService(i)
      }
    }

    @JvmStatic
    fun awaitStarted(timeoutMs: Long): Boolean = started.await(timeoutMs, TimeUnit.MILLISECONDS)

    @JvmStatic
    fun stop(context: Context) {
      context.stopService(Intent(context, ScreenCaptureService::class.java))
      // The latch is reset after stopping, so later waiters block until the next start.
      reset()
    }
  }
}

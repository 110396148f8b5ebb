/*
 * Holds the Pomodoro channel and notification IDs and registers both channels; the service and the
 * notifier post on these channel IDs, so the channels need to exist before either posts.
 */
package dev.fenvotix.todo

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context

/** pomodoro_timer = ongoing timer notification (low importance),
 *  pomodoro_alert = event notifications (work end, break end). */
object PomodoroNotifications {
    const val CHANNEL_TIMER = "pomodoro_timer"
    const val CHANNEL_ALERT = "pomodoro_alert"
    /**
     * Distinct IDs let the ongoing timer and an alert be shown side by side.
     */
    const val ONGOING_ID = 1001
    const val ALERT_ID = 1002

    fun createChannels(ctx: Context) {
        val mgr = ctx.getSystemService(NotificationManager::class.java)
        mgr.createNotificationChannel(
            NotificationChannel(CHANNEL_TIMER, "Таймер Pomodoro", NotificationManager.IMPORTANCE_LOW)
        )
        mgr.createNotificationChannel(
            NotificationChannel(CHANNEL_ALERT, "Уведомления Pomodoro", NotificationManager.IMPORTANCE_HIGH)
        )
    }
}

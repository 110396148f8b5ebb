/*
 * Registers the daily-summary channel and posts a summary that DailySummaryReceiver has already
 * built. The receiver reads EXTRA_KIND from the alarm intent and compares it with KIND_MORNING to
 * choose the morning or the evening text.
 */
package dev.fenvotix.todo

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent

import dev.fenvotix.todo.model.NotificationText

/** Notification channel and builder for the daily summary. The text is computed by the
 * caller — this class only posts it to the system. */
object SummaryNotifications {

    const val CHANNEL = "daily_summary"
    const val KIND_MORNING = "dev.fenvotix.todo.SUMMARY_MORNING"
    const val KIND_EVENING = "dev.fenvotix.todo.SUMMARY_EVENING"
    const val EXTRA_KIND = "kind"

    private const val MORNING_ID = 1101
    private const val EVENING_ID = 1102

    fun createChannel(ctx: Context) {
        ctx.getSystemService(NotificationManager::class.java)
            .createNotificationChannel(
                NotificationChannel(
                    CHANNEL,
                    "Сводка дня",
                    NotificationManager.IMPORTANCE_DEFAULT,
                ),
            )
    }

    fun show(ctx: Context, kind: String, content: NotificationText) {
        // Tapping the notification opens the app.
        val tap = PendingIntent.getActivity(
            ctx,
            0,
            Intent(ctx, MainActivity::class.java),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        val notification = Notification.Builder(ctx, CHANNEL)
            .setSmallIcon(android.R.drawable.ic_popup_reminder)
            .setContentTitle(content.title)
            .setContentText(content.body)
            .setStyle(Notification.BigTextStyle().bigText(content.body))
            .setContentIntent(tap)
            .setAutoCancel(true)
            .build()
        // Any kind other than KIND_MORNING gets the evening ID. Separate IDs let both summaries be
        // shown at once, while a repeat of the same kind replaces the earlier one.
        val id = if (kind == KIND_MORNING) MORNING_ID else EVENING_ID
        ctx.getSystemService(NotificationManager::class.java).notify(id, notification)
    }
}

/*
 * Implements the Pomodoro notifier with Android notifications on the high-importance Pomodoro
 * alert channel; the work-end and break-end events both go through one private helper with fixed
 * texts.
 */
package dev.fenvotix.todo

import android.app.Notification
import android.app.NotificationManager
import android.content.Context

import dev.fenvotix.todo.pomodoro.PomodoroNotifier

class AndroidPomodoroNotifier(private val ctx: Context) : PomodoroNotifier {

    override fun workEnded(taskId: String) {
        alert("Помидор завершён", "Время на перерыв — 5 минут.")
    }

    override fun breakEnded() {
        alert("Перерыв окончен", "Пора вернуться к работе.")
    }

    private fun alert(title: String, text: String) {
        val n = Notification.Builder(ctx, PomodoroNotifications.CHANNEL_ALERT)
            .setSmallIcon(android.R.drawable.ic_popup_reminder)
            .setContentTitle(title)
            .setContentText(text)
            .setAutoCancel(true)
            .build()
        // Every alert reuses ALERT_ID, so a new alert replaces the previous one instead of
        // stacking.
        ctx.getSystemService(NotificationManager::class.java).notify(PomodoroNotifications.ALERT_ID, n)
    }
}

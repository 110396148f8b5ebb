/*
 * Mirrors the shared Pomodoro state in a foreground notification. Each tick reads
 * services.pomodoro.state and looks up the task title. It then uses PomodoroTimer to turn the
 * phase into a label and a remaining-time string. The loop runs on the main dispatcher inside a
 * scope that onDestroy cancels, so the loop ends with the service.
 */
package dev.fenvotix.todo

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.os.IBinder

import dev.fenvotix.todo.model.Task
import dev.fenvotix.todo.pomodoro.PomodoroTimer
import dev.fenvotix.todo.pomodoro.TimerPhase

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** Foreground service with the ongoing Pomodoro notification: refreshes it every second and
 * stops itself once the timer is no longer active. Tapping the notification opens the app. */
class PomodoroService : Service() {

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val services = TodoApp.from(this).services
        // Goes foreground with a first snapshot before the loop starts, so the notification exists
        // at once.
        startForeground(PomodoroNotifications.ONGOING_ID, buildOngoing())
        scope.launch {
            while (true) {
                val st = services.pomodoro.state.value
                // Checked before each refresh, so an inactive state ends the loop and the service
                // without posting again.
                if (!st.isActive) { stopSelf(); return@launch }
                getSystemService(NotificationManager::class.java)
                    .notify(PomodoroNotifications.ONGOING_ID, buildOngoing())
                delay(1000)
            }
        }
        return START_STICKY
    }

    override fun onDestroy() { scope.cancel(); super.onDestroy() }

    private fun buildOngoing(): Notification {
        val services = TodoApp.from(this).services
        val st = services.pomodoro.state.value
        val now = services.time.nowMillis()
        val task: Task? = st.taskId?.let { services.tasks.get(it) }
        // PAUSED shows the remaining work time just like WORKING; BREAK_SUGGESTED and IDLE carry
        // no time, so only the label, or nothing, reaches the title.
        val (phase, time) = when (st.phase) {
            TimerPhase.WORKING -> "Работа" to formatMmSs(PomodoroTimer.workRemaining(st, now))
            TimerPhase.PAUSED -> "Пауза" to formatMmSs(PomodoroTimer.workRemaining(st, now))
            TimerPhase.BREAK -> "Перерыв" to formatMmSs(PomodoroTimer.breakRemaining(st, now))
            TimerPhase.BREAK_SUGGESTED -> "Перерыв?" to ""
            TimerPhase.IDLE -> "" to ""
        }
        val open = PendingIntent.getActivity(
            this, 0, Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE,
        )
        return Notification.Builder(this, PomodoroNotifications.CHANNEL_TIMER)
            .setSmallIcon(android.R.drawable.ic_popup_reminder)
            .setContentTitle(listOf(phase, time).filter { it.isNotEmpty() }.joinToString(" · "))
            .setContentText(task?.title ?: "Pomodoro")
            .setOngoing(true)
            .setContentIntent(open)
            .build()
    }

    /**
     * Truncates to whole seconds, then splits them into zero-padded minutes and seconds, e.g.
     * 125999 ms → 125 s → "02:05"; minutes above 99 simply grow wider.
     */
    private fun formatMmSs(ms: Long): String {
        val total = (ms / 1000).toInt()
        return (total / 60).toString().padStart(2, '0') + ":" + (total % 60).toString().padStart(2, '0')
    }
}

package ui

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent

import dev.fenvotix.todo.DailySummaryReceiver
import dev.fenvotix.todo.SummaryNotifications

import java.util.Calendar

/** Daily summary alarms: inexact repeating alarms (no exact-alarm permission) that fire
 * [DailySummaryReceiver] with the kind of summary. */
object NotificationScheduler {
    private const val MORNING_REQUEST = 2101
    private const val EVENING_REQUEST = 2102

    private var appContext: Context? = null

    fun attach(context: Context) {
        appContext = context.applicationContext
    }

    /** Sets the enabled alarms for their times and cancels the disabled ones. */
    fun reschedule(settings: NotificationSettings) {
        val ctx = appContext ?: return
        apply(ctx, MORNING_REQUEST, SummaryNotifications.KIND_MORNING, settings.morningEnabled, settings.morningMinutes)
        apply(ctx, EVENING_REQUEST, SummaryNotifications.KIND_EVENING, settings.eveningEnabled, settings.eveningMinutes)
    }

    private fun apply(ctx: Context, request: Int, kind: String, enabled: Boolean, minutes: Int) {
        val alarms = ctx.getSystemService(AlarmManager::class.java)
        val intent = Intent(ctx, DailySummaryReceiver::class.java)
            .putExtra(SummaryNotifications.EXTRA_KIND, kind)
        val pi = PendingIntent.getBroadcast(
            ctx, request, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        if (!enabled) {
            alarms.cancel(pi)
            return
        }
        alarms.setInexactRepeating(AlarmManager.RTC_WAKEUP, nextAt(minutes), AlarmManager.INTERVAL_DAY, pi)
    }

    /** The next moment at [minutes] of the day: today if still ahead, else tomorrow. */
    private fun nextAt(minutes: Int): Long {
        val now = System.currentTimeMillis()
        val at = Calendar.getInstance().apply {
            timeInMillis = now
            set(Calendar.HOUR_OF_DAY, minutes / 60)
            set(Calendar.MINUTE, minutes % 60)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }
        if (at.timeInMillis <= now) at.add(Calendar.DAY_OF_YEAR, 1)
        return at.timeInMillis
    }
}

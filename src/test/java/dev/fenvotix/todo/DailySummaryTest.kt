package dev.fenvotix.todo

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.os.Looper

import androidx.test.core.app.ApplicationProvider

import dev.fenvotix.todo.model.PlanTarget

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

import java.util.Calendar

import ui.NotificationPrefs
import ui.NotificationScheduler
import ui.NotificationSettings

/** The morning and evening alarms post the summary with the day's counts. */
@RunWith(RobolectricTestRunner::class)
class DailySummaryTest {

    private val app: TodoApp = ApplicationProvider.getApplicationContext()
    private val alarms get() = shadowOf(app.getSystemService(AlarmManager::class.java))

    @Test
    fun eachAlarmPostsItsSummaryWithTodaysCounts() {
        val s = app.services
        val done = s.today.add("Написать отчёт")
        s.today.add("Позвонить")
        s.today.setCompleted(done, true)
        val late = s.tasks.create("Старое дело")
        s.tasks.schedule(late, PlanTarget.OnDate(s.time.yesterdayStr()))

        NotificationPrefs.save(NotificationSettings(true, 7 * 60 + 30, true, 21 * 60))
        NotificationScheduler.reschedule(NotificationPrefs.load())

        val scheduled = alarms.scheduledAlarms
        val times = scheduled.map {
            assertEquals(AlarmManager.INTERVAL_DAY, it.intervalMs)
            val c = Calendar.getInstance().apply { timeInMillis = it.triggerAtMs }
            c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE)
        }
        assertEquals(setOf(7 * 60 + 30, 21 * 60), times.toSet())

        scheduled.forEach { it.operation!!.send() }
        shadowOf(Looper.getMainLooper()).idle()

        val posted = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
            .map { it.extras.getString(Notification.EXTRA_TITLE) to it.extras.getString(Notification.EXTRA_TEXT) }
        assertEquals(
            setOf(
                "План на день" to "С прошлых дней осталось 1 задача, всего на сегодня 2 задачи.",
                "Сводка дня" to "Выполнено 1 из 3 задачи.",
            ),
            posted.toSet(),
        )
    }

    @Test
    fun switchingASummaryOffCancelsItsAlarm() {
        NotificationScheduler.reschedule(NotificationSettings(true, 8 * 60, true, 20 * 60))
        NotificationScheduler.reschedule(NotificationSettings(true, 8 * 60, false, 20 * 60))

        val left = alarms.scheduledAlarms
        assertEquals(1, left.size)
        val kind = shadowOf(left.single().operation).savedIntent.getStringExtra(SummaryNotifications.EXTRA_KIND)
        assertEquals(SummaryNotifications.KIND_MORNING, kind)
    }
}

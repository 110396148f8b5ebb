package dev.fenvotix.todo

import android.app.Notification
import android.content.ComponentName
import android.os.Looper

import androidx.test.core.app.ApplicationProvider

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

import java.time.Duration

/** While the timer runs PomodoroService shows the ongoing notification;
 * it stops when the timer stops. */
@RunWith(RobolectricTestRunner::class)
class PomodoroServiceTest {

    private val app: TodoApp = ApplicationProvider.getApplicationContext()
    private val looper get() = shadowOf(Looper.getMainLooper())

    @Test
    fun ongoingNotificationWhileTheTimerRunsAndStopWithIt() {
        val s = app.services
        val id = s.today.add("Сосредоточиться")
        s.pomodoro.start(id)
        looper.idle()

        // TodoApp starts the service when the timer becomes active.
        val started = shadowOf(app).nextStartedService
        assertEquals(ComponentName(app, PomodoroService::class.java), started.component)

        val controller = Robolectric.buildService(PomodoroService::class.java, started).create().startCommand(0, 1)
        val service = shadowOf(controller.get())
        val ongoing = service.lastForegroundNotification
        assertEquals(PomodoroNotifications.ONGOING_ID, service.lastForegroundNotificationId)
        assertTrue(ongoing.flags and Notification.FLAG_ONGOING_EVENT != 0)
        assertTrue(ongoing.extras.getString(Notification.EXTRA_TITLE)!!.startsWith("Работа · "))
        assertEquals("Сосредоточиться", ongoing.extras.getString(Notification.EXTRA_TEXT))

        s.pomodoro.stop()
        looper.idleFor(Duration.ofSeconds(1))

        assertTrue(service.isStoppedBySelf)
        assertEquals(ComponentName(app, PomodoroService::class.java), shadowOf(app).nextStoppedService.component)
    }
}

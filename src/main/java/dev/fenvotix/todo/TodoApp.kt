package dev.fenvotix.todo

import android.app.Application
import android.content.Context
import android.content.Intent

import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.driver.android.AndroidSqliteDriver

import dev.fenvotix.todo.db.TodoDb
import dev.fenvotix.todo.pomodoro.PomodoroNotifier

import io.ktor.client.HttpClient
import io.ktor.client.engine.okhttp.OkHttp

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

import ui.LayoutPrefs
import ui.NotificationPrefs
import ui.NotificationScheduler
import ui.ThemePrefs

/**
 * Application: attaches preferences and notification channels, builds
 * [services] and keeps [PomodoroService] running in the foreground while
 * the Pomodoro timer is active.
 */
class TodoApp : Application() {

    /** App composition root. Available after [onCreate]. */
    lateinit var services: AppServices
        private set

    /**
     * SupervisorJob keeps one failed child coroutine from cancelling the whole scope, so the
     * collector below survives sibling failures.
     */
    private val appScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    override fun onCreate() {
        super.onCreate()

        // Persistence of UI prefs before any Activity.
        ThemePrefs.attach(this)
        LayoutPrefs.attach(this)
        NotificationPrefs.attach(this)

        // Alarm infrastructure and notification channels.
        NotificationScheduler.attach(this)
        PomodoroNotifications.createChannels(this)
        SummaryNotifications.createChannel(this)

        // Local database driver.
        val driver: SqlDriver = AndroidSqliteDriver(
            TodoDb.Schema,
            applicationContext,
            LOCAL_DB_FILE,
        )
        val http = HttpClient(OkHttp)
        val notifier: PomodoroNotifier = AndroidPomodoroNotifier(this)

        // Must be assigned before the collector launch below, which reads services.pomodoro.
        services = AppServices(
            driver = driver,
            httpClient = http,
            scope = appScope,
            pomodoroNotifier = notifier,
        )

        // Re-apply the reminder schedule on cold start.
        NotificationScheduler.reschedule(NotificationPrefs.load())

        // Start or stop the foreground Pomodoro service as the timer
        // becomes active or idle.
        appScope.launch {
            // Tracks what this collector last requested, so the service is started or stopped only
            // on an active/idle transition, not on every emitted state.
            var runningForeground = false
            services.pomodoro.state
                .collect { st ->
                    val intent = Intent(this@TodoApp, PomodoroService::class.java)
                    if (st.isActive && !runningForeground) {
                        runningForeground = true
                        // Android requires a service started this way to call startForeground
                        // shortly afterwards.
                        startForegroundService(intent)
                    } else if (!st.isActive && runningForeground) {
                        runningForeground = false
                        stopService(intent)
                    }
                }
        }
    }

    companion object {
        fun from(context: Context): TodoApp = context.applicationContext as TodoApp
    }
}

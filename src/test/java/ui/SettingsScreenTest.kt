/*
 * Drives the Settings screen, composed alone in a Robolectric compose rule over the application's
 * shared services, and then checks what reached the settings store, the alarm manager and the
 * backup files. The first test saves a server address and token against a local SyncServer and
 * waits for a sync to succeed. It stops the server, then saves morning summary settings and reads
 * the single scheduled alarm back. The second test writes a backup in an unsupported format next
 * to a fresh export and imports each one. Every assertion follows a UI action and, where needed, a
 * polling wait.
 */
package ui

import android.app.AlarmManager
import androidx.compose.material.MaterialTheme
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider

import dev.fenvotix.todo.SummaryNotifications
import dev.fenvotix.todo.TodoApp
import dev.fenvotix.todo.data.BackupService
import dev.fenvotix.todo.sync.ServerConfig
import dev.fenvotix.todo.sync.SyncStatus

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

import java.io.File
import java.util.Calendar

import stubs.sync.SyncServer

/** Sync and daily summary settings, and backup, through the Settings screen. */
@RunWith(RobolectricTestRunner::class)
class SettingsScreenTest {

    @get:Rule
    val compose = createComposeRule()

    private val app = ApplicationProvider.getApplicationContext<TodoApp>()
    /**
     * Taken once per test instance; the screen and every assertion use this same object, so what
     * the UI saves is read back here directly.
     */
    private val services = app.services

    /**
     * Composes only SettingsScreen in the light theme, without MainActivity, so labels such as
     * Сохранить are searched within this screen alone.
     */
    private fun show() = compose.setContent { MaterialTheme { SettingsScreen(services, dark = false) } }

    /**
     * Polls for up to 5 seconds until some node's text contains the given text; waitUntil throws
     * on timeout, so a message that never appears fails the test.
     */
    private fun waitFor(text: String) = compose.waitUntil(5_000) {
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    @Test
    fun serverAndSummarySettingsReachTheRepositoryAndTheAlarms() {
        // Port 0 lets the system choose a free port, which is read back through server.port; the
        // token typed below must match, or the server answers 401.
        val server = SyncServer(0, "secret").apply { start() }
        try {
            show()
            compose.onNodeWithText("Адрес сервера").performTextInput("http://127.0.0.1:${server.port}/")
            compose.onNodeWithText("Токен").performTextInput("secret")
            // Index 0 is the server section's save button; the summary section's button is index
            // 1, which is used further down.
            compose.onAllNodesWithText("Сохранить")[0].performClick()
            assertEquals(ServerConfig("http://127.0.0.1:${server.port}", "secret"), services.settings.serverConfig())
            // Saving asks for a sync, which then runs against the server.
            compose.waitUntil(10_000) { compose.waitForIdle(); services.sync.status.value is SyncStatus.Success }
        } finally {
            // Stopped in finally, so the port is released even when the sync wait times out; the
            // summary steps below need no server.
            server.stop()
        }

        compose.onNodeWithText("Утренняя сводка").performScrollTo().performClick()
        // Replacing the first Время field with 7:45 should store 7 * 60 + 45 = 465 minutes past
        // midnight.
        compose.onAllNodesWithText("Время")[0].performTextReplacement("7:45")
        compose.onAllNodesWithText("Сохранить")[1].performScrollTo().performClick()
        // Only the morning summary was switched on; the other flag stays false and the other time
        // stays at 21 * 60 = 1260.
        assertEquals(NotificationSettings(true, 7 * 60 + 45, false, 21 * 60), NotificationPrefs.load())
        // single() fails unless exactly one alarm is scheduled, so enabling the morning summary
        // must not schedule a second one.
        val alarm = shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms.single()
        val at = Calendar.getInstance().apply { timeInMillis = alarm.triggerAtMs }
        // The trigger time is read in the default time zone, as Calendar.getInstance uses it, and
        // turned back into minutes of the day: 7 * 60 + 45 = 465.
        assertEquals(7 * 60 + 45, at.get(Calendar.HOUR_OF_DAY) * 60 + at.get(Calendar.MINUTE))
        assertEquals(
            SummaryNotifications.KIND_MORNING,
            shadowOf(alarm.operation).savedIntent.getStringExtra(SummaryNotifications.EXTRA_KIND),
        )

        // A time that isn't HH:MM is refused and nothing changes.
        compose.onAllNodesWithText("Время")[1].performTextReplacement("9 вечера")
        compose.onAllNodesWithText("Сохранить")[1].performScrollTo().performClick()
        compose.onNodeWithText("Время в формате ЧЧ:ММ").assertExists()
        // The same values as before the bad input, so the refused save wrote nothing.
        assertEquals(NotificationSettings(true, 7 * 60 + 45, false, 21 * 60), NotificationPrefs.load())
    }

    @Test
    fun exportThenImportRestoresDataAndAnotherFormatIsRefused() {
        // Created before either backup is written, so the import of the UI export must bring it
        // back with its title.
        val bread = services.tasks.create("Купить хлеб")
        // Named to sort after the export below, so it is the second file listed.
        File(app.filesDir, "${BackupService.FILE_PREFIX}-0.json").writeText(
            services.backup.export().replace("\"formatVersion\": 1", "\"formatVersion\": 2"),
        )
        show()
        compose.onNodeWithText("Экспорт").performClick()
        // Only the prefix of the saved file's name is known here, so the message is matched as a
        // substring.
        waitFor("Сохранено: ${BackupService.FILE_PREFIX}-")
        // Created after the export, so a successful import of that export is expected to remove
        // it.
        val extra = services.tasks.create("Лишнее")

        // With two backups listed, index 1 is the file written by hand with formatVersion 2; its
        // refusal must leave the extra task in place.
        compose.onAllNodesWithText("Импорт")[1].performScrollTo().performClick()
        waitFor("Неподдерживаемый формат бэкапа (formatVersion=2)")
        assertNotNull(services.tasks[extra])

        // Index 0 is the export made through the UI. Importing it replaces the current data, so
        // the later task disappears and the earlier one keeps its title.
        compose.onAllNodesWithText("Импорт")[0].performScrollTo().performClick()
        waitFor("Импортировано: ")
        assertNull(services.tasks[extra])
        assertEquals("Купить хлеб", services.tasks[bread]?.title)
    }
}

package unnamed

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick

import dev.fenvotix.todo.MainActivity
import dev.fenvotix.todo.TodoApp
import dev.fenvotix.todo.pomodoro.PomodoroController
import dev.fenvotix.todo.pomodoro.TimerPhase
import dev.fenvotix.todo.time.TimeProvider

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant

import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

import kotlin.time.Duration.Companion.minutes

/** The Pomodoro timer through the screens: ▶, the focus screen, the bubble and the replace question. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp")
class FocusFlowTest {

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    private fun waitFor(text: String, substring: Boolean = false) = compose.waitUntil(5_000) {
        compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()
    }

    private fun click(text: String) {
        waitFor(text)
        compose.onNodeWithText(text).performClick()
    }

    @Test
    fun focusScreenActsAndAFinishedPeriodCounts() {
        val s = TodoApp.from(compose.activity).services
        val report = s.today.add("Писать отчёт")
        s.tasks.setEstimate(report, 2)
        val call = s.tasks.create("Позвонить")
        // The Dashboard lists Today's task above the Inbox one.
        waitFor("Писать отчёт")
        waitFor("Позвонить")
        compose.onAllNodesWithText("▶")[0].performClick()
        waitFor("Работа")
        click("Пауза")
        waitFor("Продолжить")
        assertEquals(TimerPhase.PAUSED, s.pomodoro.state.value.phase)
        click("Продолжить")
        waitFor("Работа")
        assertEquals(TimerPhase.WORKING, s.pomodoro.state.value.phase)

        // Minimised, the window is back with the bubble; ▶ on another task asks first.
        click("Свернуть")
        waitFor("🍅", substring = true)
        compose.onAllNodesWithText("▶")[1].performClick()
        click("开始")
        waitFor("Работа")
        assertEquals(call, s.pomodoro.state.value.taskId)
        click("Стоп")
        waitFor("Писать отчёт")
        waitFor("Позвонить")
        assertEquals(TimerPhase.IDLE, s.pomodoro.state.value.phase)

        // The app comes back 26 minutes later: a controller over the same database on a clock
        // moved ahead completes the running period as it launches.
        compose.onAllNodesWithText("▶")[0].performClick()
        waitFor("Работа")
        val later = object : Clock {
            override fun now(): Instant = Clock.System.now() + 26.minutes
        }
        PomodoroController(s.db, s.sessions, s.tasks, TimeProvider(later), CoroutineScope(Dispatchers.Unconfined))
        assertEquals(1, s.sessions.sessionsForTask(report).size)
        click("Стоп")
        waitFor("1/2")
    }
}

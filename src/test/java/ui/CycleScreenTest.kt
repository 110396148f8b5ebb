package ui

import android.app.Application
import android.content.Context
import androidx.compose.material.MaterialTheme
import androidx.compose.ui.test.ComposeTimeoutException
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import app.cash.sqldelight.driver.android.AndroidSqliteDriver
import dev.fenvotix.todo.AppServices
import dev.fenvotix.todo.db.TodoDb
import dev.fenvotix.todo.model.CycleStatus
import dev.fenvotix.todo.pomodoro.PomodoroNotifier
import io.ktor.client.HttpClient
import io.ktor.client.engine.okhttp.OkHttp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.datetime.DateTimeUnit
import kotlinx.datetime.plus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * 12-week cycles through CycleScreen and its dialogs, on AppServices over an in-memory database.
 * 320dp wide: in a wider Robolectric window a dialog's text field is measured at two widths by
 * turns and the dialog never gets idle.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, qualifiers = "w320dp-h1600dp")
class CycleScreenTest {
    @get:Rule val rule = createComposeRule()
    private lateinit var services: AppServices
    private lateinit var monday: String

    @Before
    fun setUp() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        // A cancelled scope keeps the sync loop and the timer ticker from running beside the test.
        val scope = CoroutineScope(Job().apply { cancel() })
        // Queries run on the thread that asks, as in AppScreenTest.
        services = AppServices(AndroidSqliteDriver(TodoDb.Schema, context, null), HttpClient(OkHttp), scope, PomodoroNotifier.NoOp, Dispatchers.Unconfined)
        // The time provider is the real clock: the cycle starts on this week's Monday, so it is in week 1.
        val today = services.time.today()
        monday = today.plus(-today.dayOfWeek.ordinal, DateTimeUnit.DAY).toString()
        rule.setContent { MaterialTheme { CycleScreen(services, dark = false) } }
    }

    /** The screen is waited for, as some content comes after a frame or an effect. */
    private fun waitFor(text: String, substring: Boolean = false) = try {
        rule.waitUntil(5_000) { rule.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }
    } catch (e: ComposeTimeoutException) {
        throw AssertionError("not shown: $text", e)
    }

    private fun click(text: String) { waitFor(text); rule.onNodeWithText(text).performClick() }
    private fun type(label: String, value: String) { waitFor(label); rule.onNodeWithText(label).performTextReplacement(value) }

    private fun createCycle(title: String, start: String) {
        click("Новый цикл")
        type("Название", title)
        type("Начало (понедельник)", start)
        click("Создать")
    }

    @Test
    fun cycleGoalReportCloseAndHistory() {
        createCycle("Весна", monday)
        waitFor("Весна")
        val cycle = services.cycles.activeNow()!!
        assertEquals(monday, cycle.startDate)

        // A new goal, then its checklist and a metric in the goal's own dialog.
        click("+ Цель (0/5)")
        type("Название", "Бег")
        click("Сохранить")
        click("Бег")
        type("Добавить пункт", "Купить кроссовки")
        click("+")
        waitFor("Купить кроссовки")
        type("Метрика", "Дистанция")
        type("Единица", "км")
        type("Старт", "0")
        type("Текущее", "2")
        type("Целевое", "10")
        click("+ Метрика")
        waitFor("Дистанция: 0 → 2 / 10 км  ·  20%")
        click("Сохранить")
        waitFor("Чек-лист 0 / 1")
        val goal = services.goals.goalsForCycleNow(cycle.id).single()
        val metric = services.goals.metricsForGoalNow(goal.id).single()

        // The weekly report: the metric's week value (decimal comma) and a Markdown summary.
        click("Отчёт за неделю 1")
        waitFor("Итог недели")
        type("Факт", "4,5")
        click("Заполнить")
        rule.onNode(hasSetTextAction()).performTextReplacement("**Хорошая** неделя")
        click("Готово")
        click("Сохранить")
        waitFor("Дистанция: 0 → 4.5 / 10 км  ·  45%")
        assertEquals(4.5, services.reports.snapshotValue(metric.id, 1)!!, 0.0)
        assertEquals(4.5, services.goals.getMetric(metric.id)!!.currentValue, 0.0)
        assertEquals("**Хорошая** неделя", services.reports.reportForWeek(cycle.id, 1)!!.summary)
        // Reopened, the week shows its stored summary and value.
        click("Отчёт за неделю 1")
        waitFor("Изменить")
        waitFor("4.5")
        click("Закрыть")

        // Close as completed: the screen is between cycles and the cycle is in the history.
        click("Закрыть")
        click("Завершить")
        waitFor("Новый цикл")
        assertEquals(CycleStatus.COMPLETED, services.cycles.get(cycle.id)!!.status)
        click("▶ История циклов · 1")
        waitFor("завершён", substring = true)
        click("Весна")
        waitFor("Неделя 1: **Хорошая** неделя")
        waitFor("  Дистанция: 0 → 4.5 / 10 км")
    }

    @Test
    fun startThatIsNotAMondayIsRefused() {
        val tuesday = kotlinx.datetime.LocalDate.parse(monday).plus(1, DateTimeUnit.DAY).toString()
        createCycle("Весна", tuesday)
        waitFor("Дата начала должна быть понедельником (ГГГГ-ММ-ДД).")
        assertNull(services.cycles.activeNow())
    }
}

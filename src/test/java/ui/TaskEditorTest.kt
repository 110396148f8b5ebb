/*
 * Exercises the task editor dialog through the helpers of AppScreenTest. Each test seeds tasks
 * through services and opens the editor by clicking a row's title. It then acts on nodes inside
 * the dialog and checks the stored task, the Pomodoro state or the visible rows. A check that
 * follows a UI action first polls with rule.waitUntil or a wait helper, so a result that lands a
 * little after the click still passes.
 */
package ui

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isPopup
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import dev.fenvotix.todo.model.DaySection
import dev.fenvotix.todo.model.TodoColor
import dev.fenvotix.todo.pomodoro.TimerPhase
import kotlinx.datetime.DateTimeUnit
import kotlinx.datetime.plus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test

/** Editing, checklists and recurrence in the task editor dialog opened from a row's title. */
class TaskEditorTest : AppScreenTest() {

    /**
     * Waits for the row, clicks its title, then waits for the heading Редактировать задачу, so
     * callers act only once the editor is shown.
     */
    private fun open(title: String) {
        waitText(title)
        rule.onNodeWithText(title).performClick()
        waitFor(hasText("Редактировать задачу"))
    }

    /**
     * Shorthand for every editor button; the text is resolved through inDialog rather than across
     * the whole screen.
     */
    private fun tap(text: String) = inDialog(hasText(text)).performClick()

    @Test
    fun editorSavesEveryFieldAndDeletes() {
        val work = services.projects.create("Работа", null)
        val id = services.today.add("Черновик")
        go("Сегодня"); open("Черновик")
        // The title field is matched by its set-text action together with this text; replacing it
        // with Отчёт is what the wait on the title below keys on.
        inDialog(hasSetTextAction() and hasText("Что нужно сделать?")).performTextReplacement("Отчёт")
        inDialog(hasSetTextAction() and hasText("Markdown")).performTextInput("**итог** недели")
        // The switch to preview is confirmed by Правка appearing inside the dialog before the
        // colour swatch is clicked.
        tap("Просмотр"); waitFor(hasText("Правка") and hasAnyAncestor(isDialog()))
        val swatch = SemanticsMatcher("no text") { SemanticsProperties.Text !in it.config }
        rule.onAllNodes(hasClickAction() and swatch and hasAnyAncestor(isDialog()))[0].performClick()
        tap("Завтра")
        // Matched as a substring because the label holds more than Лонгриды; this choice is
        // expected to set DaySection.EVENING.
        inDialog(hasText("Лонгриды", substring = true)).performClick()
        // Two taps make an estimate of 2 pomodoros.
        tap("+ оценку"); tap("+ оценку")
        tap("Сохранить")
        // Polls until the new title is stored, then reads the task once to check every other
        // field.
        rule.waitUntil { services.tasks[id]!!.title == "Отчёт" }
        val t = services.tasks[id]!!
        assertEquals("**итог** недели", t.description)
        assertEquals(TodoColor.entries[0], t.color)
        assertEquals(services.time.tomorrowStr(), t.scheduledDate)
        assertEquals(DaySection.EVENING, t.section)
        assertEquals(2, t.estimatedPomodoros)

        go("Планы"); open("Отчёт")
        // The project button shows the current choice, Без проекта. Its menu is a popup, so Работа
        // is awaited inside it before it is picked.
        tap("Проект: Без проекта")
        waitFor(hasText("Работа") and hasAnyAncestor(isPopup())); inMenu("Работа").performClick()
        tap("Сохранить")
        rule.waitUntil { services.tasks[id]!!.projectId == work }

        open("Отчёт"); tap("Удалить")
        waitFor(hasText("Отчёт"), 0)
        // The task still exists with deletedAt set, so deleting marks the task instead of removing
        // it.
        assertNotNull(services.tasks[id]!!.deletedAt)
    }

    @Test
    fun editorSaysTodayAndItsTimerStartsOrAsksToReplace() {
        val report = services.today.add("Черновик отчёта")
        val call = services.today.add("Позвонить")
        go("Сегодня"); open("Черновик отчёта")
        // A task added through services.today shows Когда: Сегодня in its editor.
        waitFor(hasText("Когда: Сегодня") and hasAnyAncestor(isDialog()))
        tap("▶ Запустить таймер")
        // With no timer running, the start needs no question and goes straight to the WORKING
        // phase.
        rule.waitUntil { services.pomodoro.state.value.taskId == report }
        assertEquals(TimerPhase.WORKING, services.pomodoro.state.value.phase)

        rule.onNodeWithText("Свернуть").performClick()
        open("Позвонить"); tap("▶ Запустить таймер")
        // A second start while a timer runs asks first; until the confirmation is clicked, the
        // timer stays on the first task.
        waitText("替换当前计时？")
        assertEquals(report, services.pomodoro.state.value.taskId)
        rule.onNodeWithText("开始").performClick()
        rule.waitUntil { services.pomodoro.state.value.taskId == call }
    }

    @Test
    fun checklistAddCheckMoveDeleteAndRowProgress() {
        val id = services.today.add("Сборы")
        go("Сегодня"); open("Сборы")
        // The same node handle is reused for both items, which relies on the input field staying
        // in place after + adds an item.
        val field = inDialog(hasSetTextAction() and hasText("Добавить пункт"))
        field.performTextInput("Паспорт"); tap("+"); waitText("Паспорт")
        field.performTextInput("Билеты"); tap("+"); waitText("Билеты")
        near("Паспорт", isToggleable() and hasAnyAncestor(isDialog())).performClick()
        // One of two items checked gives ✓ 1/2.
        waitText("✓ 1/2")
        // ↓ moves Паспорт below Билеты; the new order is checked both in the stored checklist and
        // by the on-screen top positions.
        near("Паспорт", hasText("↓")).performClick()
        rule.waitUntil { services.taskChecklist.forTaskNow(id).map { it.title } == listOf("Билеты", "Паспорт") }
        rule.waitUntil { top("Билеты") < top("Паспорт") }
        // × deletes Билеты, which leaves only the checked Паспорт.
        near("Билеты", hasText("×") and hasAnyAncestor(isDialog())).performClick()
        waitFor(hasText("Билеты"), 0)
        // Отмена closes the editor, but the checklist edits stay: the row reads ✓ 1/1, one checked
        // item out of one remaining.
        tap("Отмена")
        waitText("✓ 1/1")
    }

    @Test
    fun weekdaysMakeRecurringChainAndClearingEndsIt() {
        val id = services.today.add("Зарядка")
        services.taskChecklist.add(id, "Разминка")
        // Today's weekday is picked, so the recurrence includes today and an instance appears on
        // Today.
        val day = weekdayShort(services.time.today().dayOfWeek)
        go("Сегодня"); open("Зарядка")
        tap(day); tap("Сохранить")
        // The task became the template; its one active instance is on Today, with the checklist.
        waitText("↻"); waitText("Зарядка"); waitText("✓ 0/1")

        // Completing today's instance should bring the next one, which with a single weekday falls
        // 7 days later.
        rule.onNode(isToggleable()).performClick()
        go("Планы")
        // Today plus 7 days, formatted as a full date, must head a group on Планы.
        waitText(formatRuFull(services.time.today().plus(7, DateTimeUnit.DAY).toString()))
        waitText("↻"); waitText("✓ 0/1")

        // Clicking the same weekday again clears the only selected day and ends the chain: ↻
        // disappears and the template task gets deletedAt.
        open("Зарядка"); tap(day); tap("Сохранить")
        waitFor(hasText("↻"), 0)
        assertNotNull(services.tasks[id]!!.deletedAt)
    }
}

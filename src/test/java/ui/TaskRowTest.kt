/*
 * Checks task rows end to end. Tasks are seeded through services, then a row's ⋯ menu and checkbox
 * are used, and the test waits for the lists and headings that should show each outcome. The steps
 * move the same task through dates and lists one after another, so each step depends on where the
 * previous one left it.
 */
package ui

import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import dev.fenvotix.todo.data.writeTask
import dev.fenvotix.todo.model.PlanTarget
import kotlinx.datetime.DateTimeUnit
import kotlinx.datetime.plus
import org.junit.Test

/** Planning and completing: the ⋯ menu and the checkbox of task rows, and the lists that show the result. */
class TaskRowTest : AppScreenTest() {

    @Test
    fun menuPlansTaskAndListsShowIt() {
        services.tasks.create("Купить хлеб")
        services.tasks.create("Полить цветы", services.projects.create("Дом", null))
        val late = services.tasks.create("Оплатить счёт")
        // Scheduled for yesterday, so it is overdue and is expected on Today without being planned
        // there.
        services.tasks.schedule(late, PlanTarget.OnDate(services.time.yesterdayStr()))

        go("Входящие"); waitText("Купить хлеб")
        near("Купить хлеб", hasText("⋯")).performClick(); inMenu("Завтра").performClick()
        // Tomorrow's formatted date showing on Планы confirms the menu choice Завтра.
        go("Планы"); waitText(formatRuFull(services.time.tomorrowStr()))

        // Ten days ahead, in the ISO yyyy-MM-dd form from LocalDate.toString, typed into the date
        // dialog as is.
        val date = services.time.today().plus(10, DateTimeUnit.DAY).toString()
        near("Купить хлеб", hasText("⋯")).performClick(); inMenu("О, дата...").performClick()
        inDialog(hasSetTextAction()).performTextInput(date)
        inDialog(hasText("Готово")).performClick()
        waitText(formatRuFull(date))

        near("Купить хлеб", hasText("⋯")).performClick(); inMenu("Когда-нибудь").performClick()
        go("Когда-нибудь"); waitText("Купить хлеб")
        // Both project headings show: Дом for the task created in that project and Без проекта for
        // the moved task.
        waitText("Дом"); waitText("Без проекта")

        near("Купить хлеб", hasText("⋯")).performClick(); inMenu("Сегодня").performClick()
        go("Сегодня"); waitText("Купить хлеб")
        waitText("Оплатить счёт") // overdue
        near("Купить хлеб", hasText("⋯")).performClick(); inMenu("Вечером").performClick()
        // Вечером moves the task to the evening section, and both the section header and the
        // task's subtitle name it.
        waitText("▼ Сегодня вечером")
        waitText("Сегодня вечером · Без проекта")
    }

    @Test
    fun checkboxCompletesAndUncheckReopens() {
        val id = services.today.add("Позвонить маме")
        go("Сегодня"); waitText("Позвонить маме")
        // Only one task is on Today, so onNode finds its checkbox as the single toggleable node.
        rule.onNode(isToggleable()).performClick()
        waitText("▶ Выполнено · 1")
        go("Архив"); waitText("Позвонить маме")

        go("Сегодня"); waitText("▶ Выполнено · 1")
        // Expanding the completed section shows the checkbox again, which must be on before it is
        // clicked to reopen the task.
        rule.onNodeWithText("▶ Выполнено · 1").performClick()
        rule.onNode(isToggleable()).assertIsOn().performClick()
        waitFor(hasText("Выполнено · ", substring = true), 0)
        waitFor(isToggleable()); rule.onNode(isToggleable()).assertIsOff()

        // Completed yesterday: the Dashboard's collapsed section lists it.
        rule.onNode(isToggleable()).performClick()
        waitText("▶ Выполнено · 1")
        // Written straight to the database with completedDate set to yesterday, so the Dashboard's
        // section for yesterday has something to list.
        services.db.writeTask(services.tasks[id]!!.copy(completedDate = services.time.yesterdayStr()))
        go("Дашборд"); rule.onNodeWithText("▶ Выполнено вчера").performClick()
        waitText("Позвонить маме")
    }
}

/*
 * Walks the Today screen in one test. Four tasks are seeded with sections, estimates and two
 * sessions. Section headers, time sums, the evening collapse and a drag of one row are then
 * checked against the screen, LayoutPrefs and services.dayOrder.
 */
package ui

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.unit.dp
import dev.fenvotix.todo.model.DaySection
import org.junit.Assert.assertTrue
import org.junit.Test

/** Today's sections and sums, the evening collapse, drag reordering, pomodoro stats. */
class TodayScreenTest : AppScreenTest() {

    @Test
    fun sectionsSumsCollapseDragAndStats() {
        val quick = services.today.add("Ответить")
        val a = services.today.add("Отчёт")
        val b = services.today.add("Звонок")
        val eve = services.today.add("Чтение")
        services.tasks.setSection(quick, DaySection.URGENT)
        services.tasks.setSection(eve, DaySection.EVENING)
        services.tasks.setEstimate(a, 2)
        services.tasks.setEstimate(b, 3)
        // Two sessions for Отчёт, stamped with the current time, so today's session count is 2.
        repeat(2) { services.sessions.create(a, services.time.nowMillis()) }

        go("Сегодня"); waitText("Чтение"); waitText("Выполнено ")
        rule.onNodeWithText("Влёт").assertExists()
        rule.onNode(hasText("Сегодня") and !hasClickAction()).assertExists()
        // Day section: 2 + 3 pomodoros; the stats line sums the same and counts today's sessions.
        waitText("  ·  ≈ 2 ч 30 мин  ·  ")
        // The wait above, with text after the sum, is the stats line; 2 ч 30 мин is 150 minutes
        // for 5 pomodoros, 30 minutes each.
        waitText("  ·  ≈ 2 ч 30 мин")
        // Wrapped in runCatching, so a lookup that fails only means the count is not shown yet.
        rule.waitUntil(5_000) { runCatching { near("Выполнено ", hasText("2")) }.isSuccess }

        rule.onNodeWithText("▼ Сегодня вечером").performClick()
        waitFor(hasText("Чтение"), 0)
        rule.onNodeWithText("▶ Сегодня вечером").assertExists()
        // The collapse is also saved, not only drawn.
        assertTrue(LayoutPrefs.loadEveningCollapsed())

        // Drag "Отчёт" one row down by its grip.
        near("Отчёт", hasText("≡")).performTouchInput {
            // Ten moves of 10 dp, 100 dp in total, between press and release.
            down(center)
            repeat(10) { moveBy(Offset(0f, 10.dp.toPx())) }
            up()
        }
        // Ответить (URGENT) stays first and Чтение (EVENING) stays last; only the two day tasks
        // swap.
        rule.waitUntil { services.dayOrder.currentOrder(today) == listOf(quick, b, a, eve) }
        assertTrue(top("Звонок") < top("Отчёт"))
    }
}

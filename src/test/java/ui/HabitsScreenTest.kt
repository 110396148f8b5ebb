package ui

import androidx.compose.material.MaterialTheme
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider

import dev.fenvotix.todo.TodoApp
import dev.fenvotix.todo.model.TodoColor

import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Habits through the Habits screen. */
@RunWith(RobolectricTestRunner::class)
class HabitsScreenTest {

    @get:Rule
    val compose = createComposeRule()

    /**
     * Taken from the application, not built per test as in AppScreenTest.
     */
    private val services = ApplicationProvider.getApplicationContext<TodoApp>().services
    private val today = services.time.todayStr()

    private fun show() = compose.setContent { MaterialTheme { HabitsScreen(services, dark = false) } }

    /**
     * With present = false, this waits for the text to disappear.
     */
    private fun waitFor(text: String, present: Boolean = true) = compose.waitUntil(5_000) {
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() == present
    }

    private fun activeTitles() = runBlocking { services.habits.active().first().map { it.title } }

    @Test
    fun createTickArchiveAndRestoreUpToTheCap() {
        show()
        compose.onNodeWithText("Новая привычка").performClick()
        compose.onNodeWithText("Название").performTextInput("Зарядка")
        compose.onNodeWithText("Сохранить").performClick()
        waitFor("Неделя: 0/7 (0%)")
        compose.onNodeWithText("Серия: 0 · Лучшая: 0", substring = true).assertExists()

        // A day cell is found by the habit title and today's short date.
        val cell = compose.onNodeWithContentDescription("Зарядка ${formatRuShort(today)}")
        cell.performClick()
        // One tick of 7 days is 14%, as 1/7 ≈ 14.3 is shown rounded down.
        waitFor("Неделя: 1/7 (14%)")
        cell.assertIsOn()
        compose.onNodeWithText("Серия: 1 · Лучшая: 1", substring = true).assertExists()

        // The header title opens the editor; archiving moves the habit to the archive list.
        compose.onAllNodesWithText("Зарядка")[0].performClick()
        compose.onNodeWithText("Архив").performClick()
        waitFor("Вернуть")
        // The id is kept to check, after restoring, that the earlier tick survived archiving.
        val id = runBlocking { services.habits.archived().first() }.single().id

        // Seven active columns: no more may be added and the archived one can't come back.
        repeat(5) { services.habits.create("Привычка $it") }
        val green = services.habits.create("Бег", color = TodoColor.GREEN)!!
        services.habits.create("Чтение", color = TodoColor.GREEN)
        // One tick over two green habits gives 1 of 14 days, and 1/14 ≈ 7.1 is shown as 7%.
        services.habits.toggle(green, today)
        waitFor("Не больше 7 привычек")
        compose.onNodeWithText("Не больше 7 привычек").assertIsNotEnabled()
        // Both green habits add up in the colour breakdown: 1 of 14 days this week.
        compose.onNodeWithText("По цветам").assertExists()
        compose.onNodeWithText("Неделя: 1/14 (7%)", substring = true).assertExists()
        // The archive list lies below the columns, hence the scroll. At the cap, the restore is
        // refused with a message.
        compose.onNodeWithText("Вернуть").performScrollTo().performClick()
        waitFor("Не больше 7 активных привычек")
        assertFalse("Зарядка" in activeTitles())

        // Deleting one habit brings the count back to 6, so the add button returns and the restore
        // succeeds.
        services.habits.delete(green)
        waitFor("Новая привычка")
        compose.onNodeWithText("Вернуть").performScrollTo().performClick()
        waitFor("Вернуть", present = false)
        assertTrue("Зарядка" in activeTitles())
        assertTrue(today in services.habits.completedDatesNow(id))
    }

    @Test
    fun arrowsMoveColumnsLeftAndRight() {
        // Created in this order before the screen is shown, so Зарядка is the first column.
        services.habits.create("Зарядка")
        services.habits.create("Бег")
        show()
        waitFor("Бег")
        // Column headers come first in the tree; their x gives the column order on screen.
        fun x(title: String) = compose.onAllNodesWithText(title).fetchSemanticsNodes()[0].boundsInRoot.left
        // The first column has only a right arrow, the last only a left one.
        compose.onNodeWithText("→").performClick()
        compose.waitUntil(5_000) { x("Бег") < x("Зарядка") }
        // The new order is also stored in the repository, not just drawn.
        assertEquals(listOf("Бег", "Зарядка"), activeTitles())
        compose.onNodeWithText("←").performClick()
        compose.waitUntil(5_000) { x("Зарядка") < x("Бег") }
        assertEquals(listOf("Зарядка", "Бег"), activeTitles())
    }
}

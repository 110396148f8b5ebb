package ui

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTextInput

import dev.fenvotix.todo.MainActivity
import dev.fenvotix.todo.TodoApp
import dev.fenvotix.todo.model.Placement

import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Job 2: capture a task on Today (quick add), in Inbox and on a project page. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp")
class CaptureTest {

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    private val services get() = TodoApp.from(compose.activity).services

    /** Clicks the sidebar item [label] (the sidebar comes first in the window). */
    private fun open(label: String) {
        compose.waitUntil(5_000) { compose.onAllNodes(hasText(label) and hasClickAction()).fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodes(hasText(label) and hasClickAction()).onFirst().performClick()
    }

    /** Types [title] into the screen's capture field, submits it and waits for its row. */
    private fun capture(title: String) {
        compose.onNode(hasText(Strings.addTodoHint) and hasSetTextAction()).performTextInput(title)
        compose.onNode(hasSetTextAction()).performImeAction()
        compose.waitUntil(5_000) {
            compose.onAllNodes(hasText(title) and !hasSetTextAction()).fetchSemanticsNodes().isNotEmpty()
        }
    }

    @Test
    fun capturesOnTodayInInboxAndInAProject() {
        open("Сегодня")
        capture("Позвонить маме")
        val today = runBlocking { services.tasks.today().first() }.single { it.title == "Позвонить маме" }
        assertEquals(Placement.SCHEDULED, today.placement)

        open("Входящие")
        capture("Прочитать статью")
        val inbox = runBlocking { services.tasks.inbox().first() }.single { it.title == "Прочитать статью" }
        assertNull(inbox.projectId)

        val projectId = services.projects.create("Дача", null)
        open("Дача")
        capture("Купить семена")
        val inProject = runBlocking { services.tasks.projectTasks(projectId).first() }.single()
        assertEquals("Купить семена", inProject.title)
        assertEquals(projectId, inProject.projectId)
    }
}

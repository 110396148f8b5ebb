/*
 * Captures tasks through the quick-add field on three screens and checks, in the repositories,
 * where each task landed. A 1280dp-wide window replaces the base class's narrow one. open()
 * selects a screen from the sidebar, and capture() types a title, submits it, and waits until the
 * title shows as a row. The database then shows Today's task as SCHEDULED, Inbox's task with no
 * project, and the project page's task as SOMEDAY.
 */
package ui

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTextInput

import dev.fenvotix.todo.model.Placement

import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.annotation.Config

/** Capture a task on Today (quick add), in Inbox and on a project page. */
@Config(qualifiers = "w1280dp-h800dp")
class CaptureTest : AppScreenTest() {

    /** Clicks the sidebar item [label] (the sidebar comes first in the window). */
    private fun open(label: String) {
        // The wait comes first because the item may only appear after a frame.
        waitFor(hasText(label) and hasClickAction())
        rule.onAllNodes(hasText(label) and hasClickAction()).onFirst().performClick()
    }

    /** Types [title] into the screen's capture field, submits it and waits for its row. */
    private fun capture(title: String) {
        // The hint identifies the capture field.
        rule.onNode(hasText(Strings.addTodoHint) and hasSetTextAction()).performTextInput(title)
        rule.onNode(hasSetTextAction()).performImeAction()
        // Excluding editable nodes makes this match the new row, not the field that still shows
        // the typed text.
        waitFor(hasText(title) and !hasSetTextAction())
    }

    @Test
    fun capturesOnTodayInInboxAndInAProject() {
        open("Сегодня")
        capture("Позвонить маме")
        // single() fails unless exactly one task is on Today.
        val onToday = runBlocking { services.tasks.today().first() }.single()
        assertEquals("Позвонить маме", onToday.title)
        assertEquals(Placement.SCHEDULED, onToday.placement)

        open("Входящие")
        capture("Прочитать статью")
        val inInbox = runBlocking { services.tasks.inbox().first() }.single()
        assertEquals("Прочитать статью", inInbox.title)
        assertNull(inInbox.projectId)

        // The project is created through services, and its sidebar item appears without a restart.
        val projectId = services.projects.create("Дача", null)
        open("Дача")
        capture("Купить семена")
        val inProject = runBlocking { services.tasks.projectTasks(projectId).first() }.single()
        assertEquals("Купить семена", inProject.title)
        assertEquals(Placement.SOMEDAY, inProject.placement)
    }
}

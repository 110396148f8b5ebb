package ui

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement

import dev.fenvotix.todo.model.ProjectStatus
import dev.fenvotix.todo.model.TodoColor

import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.robolectric.annotation.Config

/** Job 9: a project is created from the sidebar, opened, renamed and recoloured, archived, deleted. */
@Config(qualifiers = "w1280dp-h800dp")
class ProjectsTest : AppScreenTest() {

    @Test
    fun createOpenRenameArchiveDelete() {
        waitFor(hasText("Новый проект") and hasClickAction())
        rule.onNode(hasText("Новый проект") and hasClickAction()).performClick()
        inDialog(hasSetTextAction()).performTextInput("Ремонт")
        inDialog(hasText("Создать")).performClick()
        val project = runBlocking { services.projects.active().first() }.single()
        assertEquals("Ремонт", project.title)

        // The new page is open; it lists the project's tasks only.
        val taskId = services.tasks.create("Купить краску", projectId = project.id)
        services.tasks.create("Чужая задача")
        waitText("Купить краску")
        waitText("Чужая задача", 0)

        // Open it again from the sidebar.
        rule.onAllNodes(hasText("Входящие") and hasClickAction()).onFirst().performClick()
        waitText("Купить краску", 0)
        rule.onNode(hasText("Ремонт") and hasClickAction()).performClick()
        waitText("Купить краску")

        // Rename and recolour: the title opens the dialog; the swatches without text are the colours.
        rule.onAllNodes(hasText("Ремонт") and hasClickAction()).onLast().performClick()
        inDialog(hasSetTextAction()).performTextReplacement("Ремонт кухни")
        rule.onAllNodes(hasClickAction() and hasAnyAncestor(isDialog()) and !hasText("", substring = true))[TodoColor.BLUE.ordinal]
            .performClick()
        inDialog(hasText("Сохранить")).performClick()
        waitText("Ремонт кухни", 2) // the sidebar and the page header
        services.projects.get(project.id)!!.let {
            assertEquals("Ремонт кухни", it.title)
            assertEquals(TodoColor.BLUE, it.color)
        }

        // Archive: gone from the sidebar, the page stays.
        rule.onNode(hasText("В архив")).performClick()
        waitText("Ремонт кухни", 1)
        assertEquals(ProjectStatus.ARCHIVED, services.projects.get(project.id)!!.status)

        // Delete asks first, then leaves for the Dashboard; the project's tasks go with it.
        rule.onNode(hasText("Удалить")).performClick()
        inDialog(hasText("Удалить")).performClick()
        waitText("В архив", 0)
        assertNotNull(services.projects.get(project.id)!!.deletedAt)
        assertNotNull(services.tasks.get(taskId)!!.deletedAt)
    }
}

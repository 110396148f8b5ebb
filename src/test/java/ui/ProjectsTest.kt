package ui

import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput

import dev.fenvotix.todo.MainActivity
import dev.fenvotix.todo.TodoApp
import dev.fenvotix.todo.model.ProjectStatus
import dev.fenvotix.todo.model.TodoColor

import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Job 9: a project is created from the sidebar, opened, renamed and recoloured, archived, deleted. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp")
class ProjectsTest {

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    private val services get() = TodoApp.from(compose.activity).services

    private fun count(m: SemanticsMatcher) = compose.onAllNodes(m).fetchSemanticsNodes().size

    private fun waitCount(m: SemanticsMatcher, n: Int) = compose.waitUntil(5_000) { count(m) == n }

    private val inDialog = hasAnyAncestor(isDialog())

    @Test
    fun createOpenRenameArchiveDelete() {
        waitCount(hasText("Новый проект") and hasClickAction(), 1)
        compose.onNode(hasText("Новый проект") and hasClickAction()).performClick()
        compose.onNode(hasSetTextAction() and inDialog).performTextInput("Ремонт")
        compose.onNode(hasText("Создать") and inDialog).performClick()
        val project = runBlocking { services.projects.active().first() }.single()
        assertEquals("Ремонт", project.title)

        // The new page is open; it lists the project's tasks only.
        val taskId = services.tasks.create("Купить краску", projectId = project.id)
        services.tasks.create("Чужая задача")
        waitCount(hasText("Купить краску"), 1)
        assertEquals(0, count(hasText("Чужая задача")))

        // Open it again from the sidebar.
        compose.onAllNodes(hasText("Входящие") and hasClickAction()).onFirst().performClick()
        waitCount(hasText("Купить краску"), 0)
        compose.onNode(hasText("Ремонт") and hasClickAction()).performClick()
        waitCount(hasText("Купить краску"), 1)

        // Rename and recolour: the title opens the dialog; the swatches without a mark are the colours.
        compose.onAllNodes(hasText("Ремонт") and hasClickAction()).onLast().performClick()
        val name = compose.onNode(hasSetTextAction() and inDialog)
        name.performTextClearance()
        name.performTextInput("Ремонт кухни")
        compose.onAllNodes(hasClickAction() and inDialog and !hasSetTextAction() and !hasText("", substring = true))[TodoColor.BLUE.ordinal]
            .performClick()
        compose.onNode(hasText("Сохранить") and inDialog).performClick()
        waitCount(hasText("Ремонт кухни"), 2) // the sidebar and the page header
        services.projects.get(project.id)!!.let {
            assertEquals("Ремонт кухни", it.title)
            assertEquals(TodoColor.BLUE, it.color)
        }

        // Archive: gone from the sidebar, the page stays.
        compose.onNode(hasText("В архив")).performClick()
        waitCount(hasText("Ремонт кухни"), 1)
        assertEquals(ProjectStatus.ARCHIVED, services.projects.get(project.id)!!.status)

        // Delete asks first, then leaves for the Dashboard; the project's tasks go with it.
        compose.onNode(hasText("Удалить") and !inDialog).performClick()
        compose.onNode(hasText("Удалить") and inDialog).performClick()
        waitCount(hasText("В архив"), 0)
        assertNotNull(services.projects.get(project.id)!!.deletedAt)
        assertNotNull(services.tasks.get(taskId)!!.deletedAt)
    }
}

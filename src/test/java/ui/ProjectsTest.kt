package ui

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.core.view.children

import dev.fenvotix.todo.MainActivity
import dev.fenvotix.todo.TodoApp
import dev.fenvotix.todo.model.ProjectStatus
import dev.fenvotix.todo.model.TodoColor

import java.time.Duration

import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

/**
 * A project is created from the sidebar, opened, renamed and recoloured, archived, deleted.
 * Driven through the semantics tree without the Compose test rule: under Robolectric a wide
 * window leaves a dialog's text field with a pending layout after every pass, so the rule never
 * sees the app idle.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp")
class ProjectsTest {

    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val services = TodoApp.from(activity).services

    private fun rootOf(v: View): RootForTest? = v as? RootForTest ?: (v as? ViewGroup)?.children?.firstNotNullOfOrNull { rootOf(it) }

    /** The window's merged semantics nodes, or those of the open dialog. */
    private fun nodes(dialog: Boolean = false): List<SemanticsNode> =
        (if (dialog) ShadowDialog.getShownDialogs().filter { it.isShowing }.map { it.window!!.decorView } else listOf(activity.window.decorView))
            .flatMap { rootOf(it)!!.semanticsOwner.getAllSemanticsNodes(mergingEnabled = true) }

    private fun SemanticsNode.has(text: String) =
        config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == text } || config.getOrNull(SemanticsProperties.EditableText)?.text == text

    private fun SemanticsNode.clickable() = SemanticsActions.OnClick in config

    private fun count(text: String) = nodes().count { it.has(text) }

    private fun waitUntil(condition: () -> Boolean) {
        repeat(250) {
            if (condition()) return
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
        }
        fail("timed out")
    }

    private fun click(node: SemanticsNode) { node.config[SemanticsActions.OnClick].action!!() }

    private fun click(text: String, dialog: Boolean = false, last: Boolean = false) {
        waitUntil { nodes(dialog).any { it.clickable() && it.has(text) } }
        nodes(dialog).filter { it.clickable() && it.has(text) }.let { click(if (last) it.last() else it.first()) }
    }

    private fun typeInDialog(text: String) {
        waitUntil { nodes(true).any { SemanticsActions.SetText in it.config } }
        nodes(true).first { SemanticsActions.SetText in it.config }.config[SemanticsActions.SetText].action!!(AnnotatedString(text))
    }

    @Test
    fun createOpenRenameArchiveDelete() {
        click("Новый проект")
        typeInDialog("Ремонт")
        click("Создать", dialog = true)
        val project = runBlocking { services.projects.active().first() }.single()
        assertEquals("Ремонт", project.title)

        // The new page is open; it lists the project's tasks only.
        val taskId = services.tasks.create("Купить краску", projectId = project.id)
        services.tasks.create("Чужая задача")
        waitUntil { count("Купить краску") == 1 }
        assertEquals(0, count("Чужая задача"))

        // Open it again from the sidebar.
        click("Входящие")
        waitUntil { count("Купить краску") == 0 }
        click("Ремонт")
        waitUntil { count("Купить краску") == 1 }

        // Rename and recolour: the title opens the dialog; the swatches without text are the colours.
        click("Ремонт", last = true)
        typeInDialog("Ремонт кухни")
        waitUntil { nodes(true).any { it.has("Ремонт кухни") } }
        click(nodes(true).filter { it.clickable() && SemanticsProperties.Text !in it.config && SemanticsProperties.EditableText !in it.config }[TodoColor.BLUE.ordinal])
        click("Сохранить", dialog = true)
        waitUntil { count("Ремонт кухни") == 2 } // the sidebar and the page header
        services.projects.get(project.id)!!.let {
            assertEquals("Ремонт кухни", it.title)
            assertEquals(TodoColor.BLUE, it.color)
        }

        // Archive: gone from the sidebar, the page stays.
        click("В архив")
        waitUntil { count("Ремонт кухни") == 1 }
        assertEquals(ProjectStatus.ARCHIVED, services.projects.get(project.id)!!.status)

        // Delete asks first, then leaves for the Dashboard; the project's tasks go with it.
        click("Удалить")
        click("Удалить", dialog = true)
        waitUntil { count("В архив") == 0 }
        assertNotNull(services.projects.get(project.id)!!.deletedAt)
        assertNotNull(services.tasks.get(taskId)!!.deletedAt)
    }
}

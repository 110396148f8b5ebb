package dev.fenvotix.todo.data

import android.app.Application
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import app.cash.sqldelight.driver.android.AndroidSqliteDriver
import dev.fenvotix.todo.AppServices
import dev.fenvotix.todo.db.TodoDb
import dev.fenvotix.todo.model.ChecklistProgress
import dev.fenvotix.todo.model.PlanTarget
import dev.fenvotix.todo.pomodoro.PomodoroNotifier
import io.ktor.client.HttpClient
import io.ktor.client.engine.okhttp.OkHttp
import java.time.DayOfWeek
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.datetime.DateTimeUnit
import kotlinx.datetime.plus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Task rules through AppServices on the app's own driver (in-memory database). */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class TaskRepositoryTest {
    private lateinit var services: AppServices
    private val tasks get() = services.tasks
    private val today get() = services.time.todayStr()

    @Before
    fun setUp() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        val driver = AndroidSqliteDriver(TodoDb.Schema, context, null)
        // A cancelled scope keeps the sync loop and the timer ticker from running beside the test.
        val scope = CoroutineScope(Job().apply { cancel() })
        services = AppServices(driver, HttpClient(OkHttp), scope, PomodoroNotifier.NoOp)
    }

    private fun ids(flow: Flow<List<dev.fenvotix.todo.model.Task>>) = runBlocking { flow.first().map { it.id } }

    @Test
    fun placementAndPlanning() {
        val id = tasks.create("Купить хлеб")
        assertEquals(listOf(id), ids(tasks.inbox()))

        val project = services.projects.create("Дом", null)
        tasks.assignProject(id, project)
        assertEquals(listOf<String>(), ids(tasks.inbox()))
        assertEquals(listOf(id), ids(tasks.someday()))
        assertEquals(listOf(id), ids(tasks.projectTasks(project)))

        tasks.schedule(id, PlanTarget.Tomorrow)
        assertEquals(listOf(id), ids(tasks.plan()))
        assertEquals(listOf<String>(), ids(tasks.today()))

        tasks.schedule(id, PlanTarget.Today)
        assertEquals(listOf(id), ids(tasks.today()))
        assertEquals(listOf<String>(), ids(tasks.plan()))
        assertEquals(listOf(id), services.dayOrder.currentOrder(today))

        tasks.schedule(id, PlanTarget.OnDate(services.time.yesterdayStr()))
        assertEquals(listOf(id), ids(tasks.overdue()))
        assertEquals(1, tasks.countOverdue(today))
        assertEquals(listOf(id), runBlocking { services.today.todayList().first() }.map { it.id })

        tasks.schedule(id, PlanTarget.Someday)
        assertEquals(listOf(id), ids(tasks.someday()))
        assertEquals(0, tasks.countOverdue(today))
    }

    @Test
    fun completeAndReopen() {
        val id = services.today.add("Позвонить")
        tasks.setCompleted(id, true)
        assertEquals(listOf<String>(), ids(tasks.today()))
        assertEquals(listOf(id), ids(services.today.completed()))
        assertEquals(listOf(id), ids(tasks.archive()))
        assertEquals(1, services.today.currentCounts().doneToday)
        assertEquals(today, tasks.get(id)!!.completedDate)

        tasks.setCompleted(id, false)
        assertEquals(listOf(id), ids(tasks.today()))
        assertEquals(listOf<String>(), ids(tasks.completedToday()))
        assertEquals(listOf<String>(), ids(tasks.archive()))
        assertNull(tasks.get(id)!!.completedAt)
        assertEquals(1, services.today.currentCounts().newToday)
    }

    @Test
    fun liveViewEmitsAgainAfterWrite() = runBlocking {
        val id = services.today.add("Задача")
        val seenTask = CompletableDeferred<Unit>()
        val emptied = async(Dispatchers.Default) {
            tasks.today().onEach { if (it.isNotEmpty()) seenTask.complete(Unit) }.first { it.isEmpty() }
        }
        withTimeout(5_000) { seenTask.await() }
        tasks.delete(id)
        withTimeout(5_000) { emptied.await() }
        assertEquals(listOf<String>(), ids(tasks.today()))
    }

    @Test
    fun recurrenceChain() {
        val id = services.today.add("Зарядка")
        services.taskChecklist.add(id, "Разминка")
        val first = tasks.createRecurrence(id, DayOfWeek.values().toSet())!!
        // The template leaves the lists; its one active instance takes its place on today.
        assertEquals(listOf(first), ids(tasks.today()))
        assertEquals(listOf("Разминка"), services.taskChecklist.forTaskNow(first).map { it.title })

        tasks.setCompleted(first, true)
        val second = ids(tasks.activeOnDate(services.time.tomorrowStr())).single()
        assertNotEquals(first, second)
        assertEquals(id, tasks.get(second)!!.recurrenceTemplateId)
        assertEquals(listOf("Разминка"), services.taskChecklist.forTaskNow(second).map { it.title })

        val inThreeDays = services.time.today().plus(3, DateTimeUnit.DAY)
        tasks.changeRecurrenceDays(id, setOf(inThreeDays.dayOfWeek))
        assertEquals(inThreeDays.toString(), tasks.get(second)!!.scheduledDate)
        assertEquals(setOf(inThreeDays.dayOfWeek), tasks.recurrenceDays(tasks.get(second)!!))

        tasks.changeRecurrenceDays(id, emptySet())
        val detached = tasks.get(second)!!
        assertNull(detached.recurrenceTemplateId)
        assertTrue(tasks.get(id)!!.deletedAt != null)
        assertEquals(inThreeDays.toString(), detached.scheduledDate)
        // Out of the chain, completing it materializes nothing.
        tasks.setCompleted(second, true)
        assertEquals(listOf<String>(), ids(tasks.plan()))
    }

    @Test
    fun dayOrderIsKept() {
        val a = services.today.add("a")
        val b = services.today.add("b")
        val c = tasks.create("c")
        tasks.schedule(c, PlanTarget.Today)
        assertEquals(listOf(a, b, c), ids(services.today.queue()))
        services.today.reorder(listOf(c, a, b))
        assertEquals(listOf(c, a, b), ids(services.today.queue()))
        tasks.delete(a)
        assertEquals(listOf(c, b), ids(services.today.queue()))
    }

    @Test
    fun checklistOrderAndProgress() {
        val task = services.today.add("Отчёт")
        val list = services.taskChecklist
        val a = list.add(task, "a")
        val b = list.add(task, "b")
        val c = list.add(task, "c")
        fun order() = list.forTaskNow(task).map { it.id }
        assertEquals(listOf(a, b, c), order())
        list.moveUp(c)
        assertEquals(listOf(a, c, b), order())
        list.moveDown(a)
        assertEquals(listOf(c, a, b), order())
        list.moveUp(c)
        list.moveDown(b)
        assertEquals(listOf(c, a, b), order())

        list.toggle(a)
        list.delete(b)
        assertEquals(listOf(c, a), order())
        assertEquals(ChecklistProgress(done = 1, total = 2), runBlocking { list.progressByTask().first() }[task])

        // Deleting the task takes its checklist with it (AppServices' onTaskDeleted hook).
        tasks.delete(task)
        assertEquals(listOf<String>(), order())
    }
}

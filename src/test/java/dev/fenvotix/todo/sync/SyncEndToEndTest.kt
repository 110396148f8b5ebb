/*
 * Runs end-to-end sync scenarios between separate AppServices instances, each on its own in-memory
 * SQLite database, pushing and pulling through a SyncServer on the loopback address. server() and
 * app() record every server and HttpClient they create, so tearDown releases all of them,
 * including clients a test builds itself. The engines run on an already-cancelled scope, so data
 * moves only when a test calls syncOnce(), and each test sets the order of pushes and pulls by the
 * order of those calls. Assertions read the receiving app's repositories, its outbox and its sync
 * status flows.
 */
package dev.fenvotix.todo.sync

import app.cash.sqldelight.driver.android.AndroidSqliteDriver
import dev.fenvotix.todo.AppServices
import dev.fenvotix.todo.data.CycleRepository
import dev.fenvotix.todo.data.ProjectRepository
import dev.fenvotix.todo.db.TodoDb
import dev.fenvotix.todo.pomodoro.PomodoroNotifier
import io.ktor.client.HttpClient
import io.ktor.client.engine.okhttp.OkHttp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.sync.SyncServer

/** Two app instances (two databases) syncing through the stub server in stubs/. */
@RunWith(RobolectricTestRunner::class)
class SyncEndToEndTest {
    private val servers = mutableListOf<SyncServer>()
    private val clients = mutableListOf<HttpClient>()

    // Already cancelled: the engines' background loops never start, so only syncOnce() syncs.
    private val noLoops = CoroutineScope(Job().apply { cancel() })

    /**
     * Port 0 is passed, and the server is started before it is returned, so pointAt can read the
     * port it actually listens on.
     */
    private fun server() = SyncServer(0, TOKEN).also { it.start(); servers += it }

    /**
     * A null database name gives each app a fresh in-memory database. The app is pointed at the
     * server before it is returned, so its first syncOnce already targets that server.
     */
    private fun app(server: SyncServer, token: String = TOKEN, http: HttpClient = HttpClient(OkHttp)): AppServices {
        clients += http
        val driver = AndroidSqliteDriver(TodoDb.Schema, RuntimeEnvironment.getApplication(), null)
        return AppServices(driver, http, noLoops, PomodoroNotifier.NoOp).apply { pointAt(server, token) }
    }

    /**
     * Calling this again redirects an existing app to another server while its local data stays,
     * as the revision test does.
     */
    private fun AppServices.pointAt(server: SyncServer, token: String = TOKEN) =
        settings.save("http://127.0.0.1:${server.port}", token)

    /**
     * Counts the rows selectOutbox returns; 0 after a sync means every local change was accepted.
     */
    private fun AppServices.outboxSize() = db.todoQueries.selectOutbox().executeAsList().size

    @After
    fun tearDown() {
        clients.forEach { it.close() }
        servers.forEach { it.stop() }
    }

    @Test
    fun taskAndHabitTickReachTheOtherApp() = runBlocking {
        // a must sync before b; if b synced first it would pull an empty server.
        val server = server()
        val a = app(server)
        val b = app(server)
        val taskId = a.tasks.create("Купить хлеб")
        // create returns a nullable id, hence the non-null assertion.
        val habitId = a.habits.create("Зарядка")!!
        a.habits.toggle(habitId, DAY)

        a.sync.syncOnce()
        b.sync.syncOnce()

        assertEquals(0, a.outboxSize())
        assertEquals("Купить хлеб", b.tasks[taskId]?.title)
        assertEquals("Зарядка", b.habits.get(habitId)?.title)
        assertEquals(true, b.habits.recordAt(habitId, DAY)?.completed)
        assertTrue(b.sync.status.value is SyncStatus.Success)
    }

    @Test
    fun recordsWithAStatusThisVersionLacksAreNotStored() = runBlocking {
        val server = server()
        val a = app(server)
        val b = app(server)
        val cycleId = a.cycles.create("Весна", "2025-03-03")!!
        // The JSON is queued directly, bypassing the repositories, so statuses outside the model's
        // enums can be pushed.
        a.sync.onLocalChange(CycleRepository.ENTITY, "c2", buildJsonObject { put("id", "c2"); put("status", "PAUSED") })
        a.sync.onLocalChange(ProjectRepository.ENTITY, "p2", buildJsonObject { put("id", "p2"); put("status", "FROZEN") })
        a.sync.syncOnce()
        b.sync.syncOnce()

        // The cycle made through the repository arrives at b, while the hand-made cycle and
        // project are absent from b's history and project list.
        assertEquals(cycleId, b.cycles.activeNow()?.id)
        assertTrue(b.cycles.history().first().isEmpty())
        assertTrue(b.projects.all().first().isEmpty())
    }

    @Test
    fun recordStillInOutboxIsNotOverwrittenByPull() = runBlocking {
        val server = server()
        lateinit var b: AppServices
        lateinit var taskId: String
        var editDuringPush = false
        // An edit made while the push is on the wire stays in the outbox; the pull then brings
        // back the older pushed version of the same task.
        val http = HttpClient(OkHttp) {
            engine {
                addInterceptor { chain ->
                    if (editDuringPush && chain.request().method == "POST") {
                        // The flag is cleared before editing, so any later POST in the same sync
                        // passes through untouched.
                        editDuringPush = false
                        // b is lateinit because this lambda is built before app() returns.
                        b.tasks.edit(taskId, "Второе", null, null)
                    }
                    chain.proceed(chain.request())
                }
            }
        }
        b = app(server, http = http)
        taskId = b.tasks.create("Первое")
        editDuringPush = true

        b.sync.syncOnce()

        // The pulled copy still says "Первое", yet the local edit survives, and its outbox row
        // remains for the next push.
        assertEquals("Второе", b.tasks[taskId]?.title)
        assertEquals(1, b.outboxSize())
    }

    @Test
    fun serverWhoseRevisionWentBackIsPulledAgainFromZero() = runBlocking {
        val a = app(server())
        a.tasks.create("Один")
        a.sync.syncOnce()
        a.tasks.create("Два")
        // Two pushes of one task each take the server from 0 to 2.
        a.sync.syncOnce() // a has revision 2

        // The server is replaced by an empty one, where b's push makes revision 1.
        val fresh = server()
        val b = app(fresh)
        val taskId = b.tasks.create("После сброса")
        b.sync.syncOnce()
        a.pointAt(fresh)
        // a still holds revision 2, but the server now reports 1.
        a.sync.syncOnce()

        assertEquals("После сброса", a.tasks[taskId]?.title)
        // The cast fails the test unless the sync ended in Success.
        assertEquals(1L, (a.sync.status.value as SyncStatus.Success).revision)
    }

    @Test
    fun wrongTokenEndsInErrorWithHttpStatus() = runBlocking {
        val a = app(server(), token = "wrong")
        a.tasks.create("Не уйдёт")

        // runCatching keeps the thrown exception so the status can still be checked afterwards.
        val thrown = runCatching { a.sync.syncOnce() }.exceptionOrNull()

        assertTrue(thrown is SyncApiException)
        val status = a.sync.status.value as SyncStatus.Error
        // The status message is passed as the assertion message, so a failure shows the actual
        // text.
        assertTrue(status.message, status.message.startsWith("HTTP 401"))
        // The rejected push leaves the task queued, and no sync time is recorded.
        assertEquals(1, a.outboxSize())
        assertNull(a.sync.lastSyncedAt.value)
    }

    private companion object {
        const val TOKEN = "secret"
        const val DAY = "2025-03-05"
    }
}

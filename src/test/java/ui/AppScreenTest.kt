package ui

import android.app.Application
import android.content.Context
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isPopup
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.unit.dp
import androidx.test.core.app.ApplicationProvider
import app.cash.sqldelight.driver.android.AndroidSqliteDriver
import dev.fenvotix.todo.AppServices
import dev.fenvotix.todo.db.TodoDb
import dev.fenvotix.todo.pomodoro.PomodoroNotifier
import io.ktor.client.HttpClient
import io.ktor.client.engine.okhttp.OkHttp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlin.math.abs
import kotlinx.coroutines.Job
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import unnamed.AppBody

/**
 * The app's body (AppBody) on AppServices over an in-memory database, in a narrow, tall window
 * (bottom navigation; screens fit without scrolling). The width is the dialogs' own 320dp: under
 * Robolectric a wider window makes a dialog with a text field re-measure between the two widths
 * without end.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, qualifiers = "w320dp-h1400dp")
abstract class AppScreenTest {
    @get:Rule
    val rule = createComposeRule()
    lateinit var services: AppServices
    val today get() = services.time.todayStr()

    @Before
    fun startApp() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        LayoutPrefs.attach(context)
        // A cancelled scope keeps the sync loop and the timer ticker from running beside the test.
        val scope = CoroutineScope(Job().apply { cancel() })
        // Queries run on the thread that asks, so no screen is recomposed from an IO thread while
        // the test's own frames run.
        services = AppServices(AndroidSqliteDriver(TodoDb.Schema, context, null), HttpClient(OkHttp), scope, PomodoroNotifier.NoOp, Dispatchers.Unconfined)
        rule.setContent { AppBody(services, false)() }
    }

    /** Opens a destination from the bottom navigation. */
    fun go(label: String) = rule.onNodeWithContentDescription(label).performClick()

    /** Screens are awaited rather than just idled: some content comes after a frame or an effect. */
    fun waitFor(matcher: SemanticsMatcher, count: Int = 1) =
        rule.waitUntil(5_000) { rule.onAllNodes(matcher).fetchSemanticsNodes().size == count }

    fun waitText(text: String, count: Int = 1) = waitFor(hasText(text), count)

    fun inMenu(text: String): SemanticsNodeInteraction = rule.onNode(hasText(text) and hasAnyAncestor(isPopup()))

    fun inDialog(matcher: SemanticsMatcher): SemanticsNodeInteraction = rule.onNode(matcher and hasAnyAncestor(isDialog()))

    /** The node matching [matcher] on the same row as the first text [anchor]. */
    fun near(anchor: String, matcher: SemanticsMatcher): SemanticsNodeInteraction {
        val y = rule.onAllNodesWithText(anchor)[0].fetchSemanticsNode().boundsInRoot.center.y
        val all = rule.onAllNodes(matcher)
        val slack = with(rule.density) { 20.dp.toPx() }
        return all[all.fetchSemanticsNodes().indexOfFirst { abs(it.boundsInRoot.center.y - y) < slack }]
    }

    fun top(text: String) = rule.onAllNodesWithText(text)[0].fetchSemanticsNode().boundsInRoot.top
}

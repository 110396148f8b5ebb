package dev.fenvotix.todo

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText

import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** TodoApp and MainActivity come up from the manifest and show the Dashboard. */
@RunWith(RobolectricTestRunner::class)
class StartupTest {

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun startsOnTheDashboardWithTodaysTasks() {
        val services = TodoApp.from(compose.activity).services
        services.today.add("Купить хлеб")
        compose.waitUntil(5_000) {
            compose.onAllNodesWithText("Купить хлеб").fetchSemanticsNodes().isNotEmpty()
        }
        compose.onNodeWithText("Нужно делать?", substring = true).assertExists()
        compose.onNodeWithText("Выполнено вчера", substring = true).assertExists()
    }
}

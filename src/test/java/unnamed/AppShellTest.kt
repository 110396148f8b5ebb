/*
 * Launches MainActivity under Robolectric in a 1280 by 800 dp window, unless a test sets other
 * qualifiers, and checks the shell around the screens. It covers sidebar navigation and the saved
 * sidebar width, the bottom bar of a narrow window, and the theme toggle. For the theme it checks
 * the cycle, the stored mode, the status bar appearance and the drawn background. Values are read
 * back from ThemePrefs and LayoutPrefs, so saved state is checked as well as what is shown.
 */
package unnamed

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.unit.dp
import androidx.core.view.WindowCompat

import dev.fenvotix.todo.MainActivity
import dev.fenvotix.todo.TodoApp

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

import ui.LayoutPrefs
import ui.ThemeMode
import ui.ThemePrefs

/** The window shell as MainActivity shows it: navigation, layout widths and the theme. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp")
class AppShellTest {

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Waits for an exact node count rather than presence, so a label can be told apart from the
     * same label repeated by a screen title.
     */
    private fun waitFor(text: String, count: Int = 1, substring: Boolean = false) = compose.waitUntil(5_000) {
        compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().size == count
    }

    @Test
    fun everySidebarItemOpensItsScreenAndTheDividerWidthIsKept() {
        // Created before the sidebar is checked, so a project item Ремонт is there to click.
        TodoApp.from(compose.activity).services.projects.create("Ремонт", null)
        // The launch shows the same text that is awaited again after clicking Дашборд below.
        waitFor("Нужно делать?", substring = true)
        // A screen whose title repeats its sidebar label shows that label twice.
        listOf("Входящие", "Планы", "Когда-нибудь", "Архив", "Ремонт", "12 недель", "Привычки", "Настройки").forEach {
            waitFor(it)
            compose.onNodeWithText(it).performClick()
            waitFor(it, count = 2)
        }
        // Сегодня is recognised by Что нужно сделать? rather than by a repeated title.
        compose.onNodeWithText("Сегодня").performClick()
        waitFor("Что нужно сделать?")
        compose.onNodeWithText("Дашборд").performClick()
        waitFor("Нужно делать?", substring = true)

        // Dragging the divider (right of the 240 dp sidebar) far right stops at the widest
        // sidebar, which is saved when the drag ends.
        compose.onRoot().performTouchInput {
            // Pressed 2 dp right of the 240 dp sidebar and moved 10 × 40 = 400 dp, which would
            // reach 640 dp; the saved width is capped at 420.
            down(Offset(242.dp.toPx(), 400.dp.toPx()))
            repeat(10) { moveBy(Offset(40.dp.toPx(), 0f)) }
            up()
        }
        // Lets the end of the drag be handled before LayoutPrefs is read.
        compose.waitForIdle()
        assertEquals(420f, LayoutPrefs.loadSidebarWidth())
    }

    @Test
    @Config(qualifiers = "w400dp-h800dp")
    fun narrowWindowNavigatesByTheBottomBar() {
        waitFor("Нужно делать?", substring = true)
        // In a 400 dp wide window the sidebar heading Мои проекты is absent, matched in any letter
        // case.
        compose.onNodeWithText("Мои проекты", ignoreCase = true).assertDoesNotExist()
        // Bottom bar items are found by content description, not by text.
        compose.onNodeWithContentDescription("Планы").performClick()
        waitFor("Нет запланированных задач")
        compose.onNodeWithContentDescription("Настройки").performClick()
        waitFor("Адрес сервера")
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun themeToggleCyclesAndIsKept() {
        val window = compose.activity.window
        // True when the status bar is set up for a light background, with dark icons.
        fun lightBars() = WindowCompat.getInsetsController(window, window.decorView).isAppearanceLightStatusBars
        // Luminance of the drawn window near its bottom right corner, an empty part of the screen.
        fun backgroundLuminance(): Int {
            val view = window.decorView
            // The NATIVE graphics mode makes drawing produce real pixels.
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            // Sampled 10 px in from the bottom right corner.
            val pixel = bitmap.getPixel(view.width - 10, view.height - 10)
            // The average of the three channels, from 0 to 255; below 64 counts as a dark
            // background.
            return (Color.red(pixel) + Color.green(pixel) + Color.blue(pixel)) / 3
        }

        // Each click moves the mode one step, system to light to dark and back to system, and each
        // step is saved to ThemePrefs.
        compose.onNodeWithText("Тема: система").performClick()
        waitFor("Тема: светлая")
        assertEquals(ThemeMode.LIGHT, ThemePrefs.load())

        compose.onNodeWithText("Тема: светлая").performClick()
        waitFor("Тема: тёмная")
        assertEquals(ThemeMode.DARK, ThemePrefs.load())
        assertFalse(lightBars())
        // Lets the dark theme be drawn before the pixel is sampled.
        compose.waitForIdle()
        assertTrue(backgroundLuminance() < 64)

        compose.onNodeWithText("Тема: тёмная").performClick()
        waitFor("Тема: система")
        assertEquals(ThemeMode.SYSTEM, ThemePrefs.load())
        // Back on SYSTEM, the bars are light again, as in Robolectric's default day mode.
        assertTrue(lightBars())
    }
}

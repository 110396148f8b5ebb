/*
 * Drives Today's quick-add field with Ctrl key chords and checks its text after each one. The
 * final copy is checked through the system ClipboardManager.
 */
package ui

import android.content.ClipboardManager
import android.content.Context
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.pressKey
import androidx.compose.ui.test.withKeyDown
import androidx.compose.ui.text.AnnotatedString
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Test

/** Editing shortcuts in a text field (Today's quick add). */
@OptIn(ExperimentalTestApi::class)
class EditShortcutsTest : AppScreenTest() {

    @Test
    fun copyCutPasteSelectAllUndoRedo() {
        go("Сегодня")
        val field = rule.onNode(hasSetTextAction())
        // Holds left Ctrl down while pressing the key, so each call is one chord.
        fun ctrl(key: Key) = field.performKeyInput { withKeyDown(Key.CtrlLeft) { pressKey(key) } }
        // Compares the field's whole EditableText, not a substring.
        fun shows(text: String) = field.assert(SemanticsMatcher.expectValue(SemanticsProperties.EditableText, AnnotatedString(text)))
        val clip = ApplicationProvider.getApplicationContext<Context>().getSystemService(ClipboardManager::class.java)

        field.performClick()
        field.performTextInput("молоко")
        // Select-all then cut empties the field and leaves "молоко" on the clipboard.
        ctrl(Key.A); ctrl(Key.X)
        shows("")
        // Two pastes double the text.
        ctrl(Key.V); ctrl(Key.V)
        shows("молокомолоко")
        // Undo removes only the second paste; redo restores it.
        ctrl(Key.Z)
        shows("молоко")
        ctrl(Key.Y)
        shows("молокомолоко")
        ctrl(Key.A); ctrl(Key.C)
        // Copy replaces the clipboard with the full doubled text.
        assertEquals("молокомолоко", clip.primaryClip!!.getItemAt(0).text.toString())
    }
}

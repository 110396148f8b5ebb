/*
 * Adds copy, cut, paste, select-all, undo and redo shortcuts to a text field through a modifier
 * built from the field's current value and its change callback. Editing commands compute a new
 * TextFieldValue and hand it to onChange. Undo and redo pop snapshots from two remembered deques.
 * A LaunchedEffect keyed on the text records the previous value after each text change, unless
 * restore has flagged the change as coming from history.
 */
package ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isMetaPressed
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue

/**
 * Менеджер клавиатурных сочетаний для текстовых полей ввода.
 * Поддерживает стандартные шорткаты редактирования:
 *  ⌘C/Ctrl+C  – копировать
 *  ⌘X/Ctrl+X  – вырезать
 *  ⌘V/Ctrl+V  – вставить
 *  ⌘A/Ctrl+A  – выделить всё
 *  ⌘Z/Ctrl+Z  – отменить
 *  ⌘Y/Ctrl+Y или ⌘⇧Z / Ctrl+Shift+Z  – повторить
 *
 * Отменить/повторить реализованы через собственный стек «снимков состояния».
 */

private const val HISTORY_LIMIT = 100

@Composable
fun Modifier.editShortcuts(
    value: TextFieldValue,
    onChange: (TextFieldValue) -> Unit,
): Modifier {
    val clipboard = LocalClipboardManager.current

    // Snapshots are kept newest-last in both deques, and remember keeps them across
    // recompositions.
    val undo = remember { ArrayDeque<TextFieldValue>() }
    val redo = remember { ArrayDeque<TextFieldValue>() }
    // Флаг: текущее изменение пришло из undo/redo — не записывать в историю.
    val applyingHistory = remember { mutableStateOf(false) }
    // Последнее эмитированное значение, до которого дошло родительское состояние
    val last = remember { mutableStateOf(value) }

    // Эффект: после применения нового значения — добавить предыдущее в undo-стек,
    // обычное редактирование также очищает redo-стек.
    LaunchedEffect(value.text) {
        // A restored value is not recorded, but it still becomes the new baseline in last. For
        // example, after typing turns "ab" into "abc", the else branch pushes "ab" to undo, clears
        // redo and sets last to "abc".
        if (applyingHistory.value) {
            // Это результат undo/redo — только обновить слепок
        } else if (value.text != last.value.text) {
            // Новое редактирование пользователя — записать старое значение в историю
            undo.addLast(last.value)
            // Once the undo deque passes the limit, the oldest snapshot is dropped, so at most 100
            // are kept.
            if (undo.size > HISTORY_LIMIT) undo.removeFirst()
            redo.clear()
        }
        applyingHistory.value = false
        last.value = value
    }

    // The flag must be set before onChange so that the effect run caused by this value skips
    // recording it.
    fun restore(target: TextFieldValue) {
        // Помечаем, что следующее изменение вызвано программой — не пушить в undo.
        applyingHistory.value = true
        onChange(target)
    }

    // Returning true consumes the key. Only key-down events with Meta or Ctrl held are handled,
    // and any other key returns false.
    val onKey: (KeyEvent) -> Boolean = handler@{ event ->
        if (event.type != KeyEventType.KeyDown) return@handler false
        val mod = event.isMetaPressed || event.isCtrlPressed
        if (!mod) return@handler false
        when (event.key) {
            Key.C -> {
                val sel = value.selection
                if (!sel.collapsed) {
                    // Using min and max makes a backwards selection copy the same range as a
                    // forwards one.
                    clipboard.setText(AnnotatedString(value.text.substring(sel.min, sel.max)))
                }
                true
            }
            Key.X -> {
                val sel = value.selection
                if (!sel.collapsed) {
                    clipboard.setText(AnnotatedString(value.text.substring(sel.min, sel.max)))
                    val newText = value.text.removeRange(sel.min, sel.max)
                    // After the cut, the cursor sits where the removed range began.
                    onChange(TextFieldValue(newText, TextRange(sel.min)))
                }
                true
            }
            Key.V -> {
                // With an empty clipboard, the key is still consumed and the text stays unchanged.
                val pasted = clipboard.getText()?.text ?: return@handler true
                val sel = value.selection
                val newText = value.text.replaceRange(sel.min, sel.max, pasted)
                // For example, "hello" with selection 1..3 and pasted "XY" gives "hXYlo", with the
                // cursor at 3.
                val newCursor = sel.min + pasted.length
                onChange(TextFieldValue(newText, TextRange(newCursor)))
                true
            }
            Key.A -> {
                val len = value.text.length
                onChange(value.copy(selection = TextRange(0, len)))
                true
            }
            Key.Z -> {
                // With Shift held, Z redoes instead of undoing.
                if (event.isShiftPressed) redoStep(value, undo, redo, ::restore) else undoStep(value, undo, redo, ::restore)
                true
            }
            Key.Y -> {
                redoStep(value, undo, redo, ::restore)
                true
            }
            else -> false
        }
    }

    // Preview handling runs before the field's own key handling, so consumed shortcuts never reach
    // it.
    return this.onPreviewKeyEvent(onKey)
}

private inline fun undoStep(
    value: TextFieldValue,
    undo: ArrayDeque<TextFieldValue>,
    redo: ArrayDeque<TextFieldValue>,
    restore: (TextFieldValue) -> Unit,
) {
    // An empty undo deque makes this a no-op. Otherwise the current value moves to redo so that a
    // later redo can return to it.
    val prev = undo.removeLastOrNull() ?: return
    redo.addLast(value)
    restore(prev)
}

private inline fun redoStep(
    value: TextFieldValue,
    undo: ArrayDeque<TextFieldValue>,
    redo: ArrayDeque<TextFieldValue>,
    restore: (TextFieldValue) -> Unit,
) {
    // This mirrors undoStep: an empty redo deque is ignored, and otherwise the current value goes
    // back onto undo.
    val next = redo.removeLastOrNull() ?: return
    undo.addLast(value)
    restore(next)
}

/*
 * Builds a dropdown menu that plans a task for today, tomorrow, someday or a typed date, sets its
 * time of day, or deletes it, along with the dialog that reads the date. PlanMenu keeps a
 * remembered flag that opens DateInputDialog, and the dialog hands back the typed text, which
 * PlanMenu wraps in PlanTarget.OnDate. Every menu item calls onDismiss before its own action, so
 * the menu collapses first.
 */
package ui

import androidx.compose.foundation.layout.Column
import androidx.compose.material.AlertDialog
import androidx.compose.material.DropdownMenu
import androidx.compose.material.DropdownMenuItem
import androidx.compose.material.OutlinedTextField
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.TextFieldValue
import dev.fenvotix.todo.model.DaySection
import dev.fenvotix.todo.model.PlanTarget
import kotlinx.datetime.LocalDate

// Quick planning of a task: "Today"/"Tomorrow"/"Someday", a date via "Pick a date"
// (an editable text field, not a calendar), the time of day and deletion.
internal fun sectionMenuLabel(section: DaySection): String = when (section) {
    // The when has no else branch, so any new DaySection entry must get a label here before the
    // code compiles.
    DaySection.URGENT -> "Влёт"
    DaySection.DAY -> "Днём"
    DaySection.EVENING -> "Вечером"
}

@Composable
internal fun PlanMenu(
    expanded: Boolean,
    onDismiss: () -> Unit,
    onPlan: (PlanTarget) -> Unit,
    onDelete: () -> Unit,
    section: DaySection = DaySection.DAY,
    onSetSection: (DaySection) -> Unit = {},
) {
    // The dialog is composed outside DropdownMenu, so it stays on screen after the pick-date item
    // collapses the menu through onDismiss.
    var dateDialog by remember { mutableStateOf(false) }
    DropdownMenu(expanded, onDismiss) {
        DropdownMenuItem({ onDismiss(); onPlan(PlanTarget.Today) }) { todayItemText() }
        DropdownMenuItem({ onDismiss(); onPlan(PlanTarget.Tomorrow) }) { tomorrowItemText() }
        DropdownMenuItem({ onDismiss(); onPlan(PlanTarget.Someday) }) { somedayItemText() }
        DropdownMenuItem({ onDismiss(); dateDialog = true }) { pickDateItemText() }
        // Change the time of day.
        for (s in DaySection.entries) {
            // One item per DaySection entry, in declaration order; only the entry equal to section
            // gets the tick, and section defaults to DAY when the caller passes none.
            DropdownMenuItem({ onDismiss(); onSetSection(s) }) {
                SectionMenuItemContent(s, section)
            }
        }
        DropdownMenuItem({ onDismiss(); onDelete() }) { deleteItemText() }
    }
    if (dateDialog) {
        // onPick first clears the flag so the dialog closes, then passes the text to onPlan
        // exactly as typed, without reformatting it.
        DateInputDialog(
            onDismiss = { dateDialog = false },
            onPick = { iso ->
                dateDialog = false
                onPlan(PlanTarget.OnDate(iso))
            },
        )
    }
}

@Composable
internal fun DateInputDialog(onDismiss: () -> Unit, onPick: (String) -> Unit) {
    // The date is typed into a text field and accepted only when LocalDate can parse it.
    var text by remember { mutableStateOf(TextFieldValue("")) }
    // Recomputed on every recomposition; runCatching turns the parse exception into false, so an
    // empty field or a month such as 13 leaves the confirm button disabled.
    val valid = runCatching { LocalDate.parse(text.text) }.isSuccess
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton({ onPick(text.text) }, enabled = valid) { dateConfirmText() } },
        dismissButton = { TextButton(onDismiss) { dateCancelText() } },
        title = { dateTitleText() },
        text = {
            Column {
                OutlinedTextField(
                    text, { text = it },
                    modifier = Modifier.editShortcuts(text) { text = it },
                    label = { dateFieldLabel() },
                    isError = text.text.isNotEmpty() && !valid,
                    singleLine = true,
                )
            }
        },
    )
}

@Composable private fun todayItemText() = Text("Сегодня")
@Composable private fun tomorrowItemText() = Text("Завтра")
@Composable private fun somedayItemText() = Text("Когда-нибудь")
@Composable private fun pickDateItemText() = Text("О, дата...")
@Composable private fun deleteItemText() = Text("Удалить")
@Composable private fun dateConfirmText() = Text("Готово")
@Composable private fun dateCancelText() = Text("Отмена")
@Composable private fun dateTitleText() = Text("Когда")
@Composable private fun dateFieldLabel() = Text("ГГГГ-ММ-ДД")

// The current section is ticked, as the editor's section buttons are.
@Composable
private fun SectionMenuItemContent(section: DaySection, current: DaySection) =
    Text(sectionMenuLabel(section) + if (section == current) " ✓" else "")

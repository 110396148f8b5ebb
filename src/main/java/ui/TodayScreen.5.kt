package ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.MaterialTheme
import androidx.compose.material.OutlinedTextField
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp

@Composable
private fun HabitMark(done: Boolean, accent: Color) {
    // Both marks are the same 22dp circle, so toggling does not resize the row.
    if (done) {
        Box(
            Modifier
                .size(22.dp)
                .clip(CircleShape)
                .background(accent),
            contentAlignment = Alignment.Center,
        ) {
            Text("✓", color = Color.White, style = MaterialTheme.typography.caption)
        }
    } else {
        Box(
            Modifier
                .size(22.dp)
                .clip(CircleShape)
                .border(1.5.dp, MaterialTheme.colors.onSurface.copy(alpha = 0.35f), CircleShape),
        )
    }
}

@Composable
private fun QuickAdd(onAdd: (String) -> Unit) {
    // Held as a TextFieldValue rather than a String so the cursor and selection are kept with the
    // text and passed to editShortcuts.
    var input by remember { mutableStateOf(TextFieldValue("")) }
    fun submit() {
        val trimmed = input.text.trim()
        // Whitespace-only input adds nothing and stays in the field; "  milk " is passed on as
        // "milk".
        if (trimmed.isNotEmpty()) {
            onAdd(trimmed)
            // Cleared only after a successful add, so a rejected entry is left for editing.
            input = TextFieldValue("")
        }
    }
    OutlinedTextField(
        value = input,
        onValueChange = { input = it },
        modifier = Modifier.fillMaxWidth().editShortcuts(input) { input = it },
        singleLine = true,
        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
        keyboardActions = KeyboardActions(onDone = { submit() }),
        placeholder = { Text(Strings.addTodoHint) },
    )
}

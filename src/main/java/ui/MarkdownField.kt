/*
 * Shows a labelled Markdown input that switches between a text editor and a rendered preview of
 * the same value. The caller owns the text through value and onValueChange, and this code keeps
 * only a remembered editing flag. A header button flips that flag, and blank text overrides it so
 * the editor shows whenever there is nothing to render.
 */
package ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.MaterialTheme
import androidx.compose.material.OutlinedTextField
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import com.mikepenz.markdown.m2.Markdown

@Composable
fun MarkdownField(
    value: TextFieldValue,
    onValueChange: (TextFieldValue) -> Unit,
    label: String,
    modifier: Modifier = Modifier,
    maxLines: Int = 6,
    minLines: Int = 1
) {
    // Blank text always shows the editor; otherwise the user toggles between editor and rendered preview.
    var editing by remember { mutableStateOf(value.text.isBlank()) }
    // This is recomputed on each recomposition: editing false with text "a" gives the preview,
    // while blank text gives the editor whatever editing holds.
    val showEditor = editing || value.text.isBlank()

    Column(modifier = modifier.fillMaxWidth(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
            Text(
                text = label,
                modifier = Modifier.weight(1f),
                color = MaterialTheme.colors.onSurface.copy(alpha = 0.6f),
                style = MaterialTheme.typography.caption
            )
            // The toggle is hidden for blank text because the preview cannot be shown then anyway.
            if (value.text.isNotBlank()) {
                TextButton(onClick = { editing = !editing }) {
                    // The label names the mode that the click switches to, based on showEditor.
                    Text(if (showEditor) "Просмотр" else "Правка")
                }
            }
        }
        if (showEditor) {
            OutlinedTextField(
                value = value,
                onValueChange = onValueChange,
                modifier = Modifier.fillMaxWidth().editShortcuts(value, onValueChange),
                placeholder = { Text("Markdown") },
                maxLines = maxLines,
                minLines = minLines
            )
        } else {
            // The preview renders only value.text, so the selection and composition held in the
            // TextFieldValue play no part here.
            Markdown(content = value.text, modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp))
        }
    }
}

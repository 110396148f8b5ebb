/*
 * Material 2 binding for the shared markdown checkbox: it passes content, node and style straight
 * through and draws the indicator as a Material Checkbox, using the checked flag and modifier that
 * the shared element hands back.
 */
package com.mikepenz.markdown.m2.elements

import androidx.compose.material.Checkbox
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import org.intellij.markdown.ast.ASTNode

@Composable
fun MarkdownCheckBox(content: String, node: ASTNode, style: TextStyle) {
    com.mikepenz.markdown.compose.elements.MarkdownCheckBox(
        content = content,
        node = node,
        style = style,
        checkedIndicator = { checked, modifier ->
            Checkbox(
                checked = checked,
                onCheckedChange = null, // read-only
                modifier = modifier
            )
        }
    )
}

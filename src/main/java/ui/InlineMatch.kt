/*
 * One recognised span: its inner text, the index just past its closing marker, and its style.
 */
package ui

import androidx.compose.ui.text.SpanStyle

internal class InlineMatch(
    val content: String,
    val end: Int,
    val style: SpanStyle,
)

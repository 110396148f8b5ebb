/*
 * Converts a line of lightweight inline markup into an AnnotatedString with bold, strikethrough,
 * monospace and italic spans. A single left-to-right scan tries the marker list at each position.
 * The first marker that encloses a non-empty span is emitted as one styled run, and the scan jumps
 * past it. Otherwise one character is copied as is. Text inside a span is not scanned again, so
 * markers nested in it stay literal.
 */
package ui

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withStyle

// Checked in order, so "**" has to come before "*".
private val markers: List<Triple<String, String, SpanStyle>> = listOf(
    Triple("**", "**", SpanStyle(fontWeight = FontWeight.Bold)),
    Triple("~~", "~~", SpanStyle(textDecoration = TextDecoration.LineThrough)),
    Triple("`", "`", SpanStyle(fontFamily = FontFamily.Monospace)),
    Triple("*", "*", SpanStyle(fontStyle = FontStyle.Italic)),
)

fun inlineMarkdown(text: String): AnnotatedString =
    buildAnnotatedString {
        var index = 0
        while (index < text.length) {
            val match = markers
                .firstNotNullOfOrNull { (open, close, style) ->
                    if (text.startsWith(open, startIndex = index)) {
                        val contentStart = index + open.length
                        val contentEnd = text.indexOf(close, startIndex = contentStart)
                        // A missing close or an empty span yields null, so the next marker is
                        // tried. For "**x" both the bold and italic checks fail, and the asterisks
                        // are copied literally.
                        if (contentEnd >= 0 && contentEnd != contentStart) {
                            InlineMatch(
                                content = text.substring(startIndex = contentStart, endIndex = contentEnd),
                                end = contentEnd + close.length,
                                style = style,
                            )
                        } else {
                            null
                        }
                    } else {
                        null
                    }
                }
            if (match != null) {
                withStyle(match.style) { append(match.content) }
                index = match.end
            } else {
                append(text[index])
                index++
            }
        }
    }

package ui

import androidx.compose.ui.graphics.Color

import dev.fenvotix.todo.model.TodoColor

/** Compose color for a [TodoColor]. `dark` picks the variant for the dark theme. */
fun TodoColor.toComposeColor(dark: Boolean): Color = when (this) {
    TodoColor.RED -> if (dark) Color(0xFFEF5350) else Color(0xFFD32F2F)
    TodoColor.ORANGE -> if (dark) Color(0xFFFFA726) else Color(0xFFEF6C00)
    TodoColor.YELLOW -> if (dark) Color(0xFFFFEE58) else Color(0xFFF9A825)
    TodoColor.LIME -> if (dark) Color(0xFF9CCC65) else Color(0xFF7CB342)
    TodoColor.GREEN -> if (dark) Color(0xFF66BB6A) else Color(0xFF2E7D32)
    TodoColor.TEAL -> if (dark) Color(0xFF26A69A) else Color(0xFF00796B)
    TodoColor.BLUE -> if (dark) Color(0xFF42A5F5) else Color(0xFF1565C0)
    TodoColor.INDIGO -> if (dark) Color(0xFF5C6BC0) else Color(0xFF3949AB)
    TodoColor.PURPLE -> if (dark) Color(0xFFAB47BC) else Color(0xFF7B1FA2)
    TodoColor.PINK -> if (dark) Color(0xFFEC407A) else Color(0xFFC2185B)
    TodoColor.BROWN -> if (dark) Color(0xFF8D6E63) else Color(0xFF5D4037)
    TodoColor.GRAY -> if (dark) Color(0xFFBDBDBD) else Color(0xFF616161)
}

package ui

/** Контроллер темы: текущий режим и сеттер. */
data class ThemeController(
    val mode: ThemeMode,
    val set: (ThemeMode) -> Unit,
)

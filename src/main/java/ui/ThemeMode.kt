package ui

/**
 * Режим темы. SYSTEM — следовать теме устройства; LIGHT/DARK — принудительно, вопреки
 * системной.
 */
enum class ThemeMode { SYSTEM, LIGHT, DARK }

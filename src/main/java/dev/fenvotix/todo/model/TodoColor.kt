/*
 * Twelve named colors with a lookup that maps a stored name back to its color.
 */
package dev.fenvotix.todo.model

/** Fixed set of colors. */
enum class TodoColor {
    RED,

    ORANGE,

    YELLOW,

    LIME,

    GREEN,

    TEAL,

    BLUE,

    INDIGO,

    PURPLE,

    PINK,

    BROWN,

    GRAY;

    companion object {
        /**
         * Matches names exactly and case-sensitively, so null or unknown names yield null.
         */
        fun fromName(name: String?): TodoColor? =
            name?.let { entries.firstOrNull { it.name == name } }
    }
}

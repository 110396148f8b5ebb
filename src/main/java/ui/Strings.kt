package ui

/** Texts shared by several screens. */
object Strings {
    /** Placeholder of the quick-add fields. */
    const val addTodoHint = "Что нужно сделать?"
}

/*
 * Carries an entity name, a record id and a payload string, all non-null.
 */
package dev.fenvotix.todo.db

data class SelectOutbox(
    val entity: String,
    val recordId: String,
    val payload: String,
)

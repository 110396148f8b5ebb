/*
 * Immutable record pairing an id with a recurrenceTemplateId and a creation timestamp.
 */
package dev.fenvotix.todo.db

data class ActiveInstancesAll(
    val id: String,
    val recurrenceTemplateId: String,
    val createdAt: Long,
)

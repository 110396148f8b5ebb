/*
 * Holds one project's id, title, status, three timestamps and optional description and color.
 */
package dev.fenvotix.todo.db

data class Project(
    val id: String,
    val title: String,
    val description: String?,
    val color: String?,
    val status: String,
    val createdAt: Long,
    val updatedAt: Long,
    val deletedAt: Long?,
)

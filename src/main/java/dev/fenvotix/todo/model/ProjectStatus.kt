/*
 * Lists the two lifecycle states a Project's status can hold.
 */
package dev.fenvotix.todo.model

enum class ProjectStatus { ACTIVE, ARCHIVED }

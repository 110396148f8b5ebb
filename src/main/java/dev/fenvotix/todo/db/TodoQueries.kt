/*
 * Holds every SQL statement of the app's database as typed Kotlin calls on one driver. Each read
 * comes as a pair: a generic overload passes the cursor's columns, by index in SELECT order, to a
 * caller's mapper, and a plain overload builds a row class from them. Reads that take parameters
 * go through private Query subclasses that bind the values and listen to their table. Each write
 * runs its statement and then notifies listeners on the table it changed, so live queries on that
 * table re-run. Most rows are soft-deleted through deletedAt: list queries filter those rows out
 * and export queries keep them.
 */
package dev.fenvotix.todo.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver
import kotlin.Any
import kotlin.Double
import kotlin.Long
import kotlin.String

/**
 * Extends TransacterImpl, so transaction blocks and notifyQueries come from the library base class
 * and share the one driver passed in; every statement below runs on that driver.
 */
public class TodoQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {

  /**
   * Looks a task up by id with no deletedAt or status filter, so a soft-deleted row is returned
   * too. Column indices follow the SELECT list; !! is applied to the columns mapped to non-null
   * parameters, so a NULL in one of them throws. The SQL runs only when the caller executes the
   * returned Query, not here.
   */
  public fun <T : Any> selectTask(id: String, mapper: (
    id: String,
    title: String,
    description: String?,
    projectId: String?,
    color: String?,
    placement: String,
    scheduledDate: String?,
    section: String,
    estimatedPomodoros: Long?,
    completedPomodoros: Long,
    recurrence: String?,
    recurrenceTemplateId: String?,
    status: String,
    completedDate: String?,
    createdAt: Long,
    updatedAt: Long,
    completedAt: Long?,
    deletedAt: Long?,
  ) -> T): Query<T> = SelectTaskQuery(id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2),
      cursor.getString(3),
      cursor.getString(4),
      cursor.getString(5)!!,
      cursor.getString(6),
      cursor.getString(7)!!,
      cursor.getLong(8),
      cursor.getLong(9)!!,
      cursor.getString(10),
      cursor.getString(11),
      cursor.getString(12)!!,
      cursor.getString(13),
      cursor.getLong(14)!!,
      cursor.getLong(15)!!,
      cursor.getLong(16),
      cursor.getLong(17)
    )
  }

  /**
   * Maps the row to Task field by field in column order; with executeAsOneOrNull a caller gets
   * null for an id that has no row.
   */
  public fun selectTask(id: String): Query<Task> = selectTask(id) { id_, title, description,
      projectId, color, placement, scheduledDate, section, estimatedPomodoros, completedPomodoros,
      recurrence, recurrenceTemplateId, status, completedDate, createdAt, updatedAt, completedAt,
      deletedAt ->
    Task(
      id_,
      title,
      description,
      projectId,
      color,
      placement,
      scheduledDate,
      section,
      estimatedPomodoros,
      completedPomodoros,
      recurrence,
      recurrenceTemplateId,
      status,
      completedDate,
      createdAt,
      updatedAt,
      completedAt,
      deletedAt
    )
  }

  /**
   * Active inbox tasks that are not soft-deleted and have no recurrence rule, oldest first. With
   * no parameters the SQL text is fixed, so it goes straight to the library Query constructor with
   * task as the only table to watch; the file name and label passed there only name the query.
   */
  public fun <T : Any> inboxTasks(mapper: (
    id: String,
    title: String,
    description: String?,
    projectId: String?,
    color: String?,
    placement: String,
    scheduledDate: String?,
    section: String,
    estimatedPomodoros: Long?,
    completedPomodoros: Long,
    recurrence: String?,
    recurrenceTemplateId: String?,
    status: String,
    completedDate: String?,
    createdAt: Long,
    updatedAt: Long,
    completedAt: Long?,
    deletedAt: Long?,
  ) -> T): Query<T> = Query(-709_565_508, arrayOf("task"), driver, "Todo.sq", "inboxTasks", """
  |SELECT task.id, task.title, task.description, task.projectId, task.color, task.placement, task.scheduledDate, task.section, task.estimatedPomodoros, task.completedPomodoros, task.recurrence, task.recurrenceTemplateId, task.status, task.completedDate, task.createdAt, task.updatedAt, task.completedAt, task.deletedAt
  |FROM task
  |WHERE placement = 'INBOX' AND status = 'ACTIVE' AND deletedAt IS NULL AND recurrence IS NULL
  |ORDER BY createdAt
  """.trimMargin()) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2),
      cursor.getString(3),
      cursor.getString(4),
      cursor.getString(5)!!,
      cursor.getString(6),
      cursor.getString(7)!!,
      cursor.getLong(8),
      cursor.getLong(9)!!,
      cursor.getString(10),
      cursor.getString(11),
      cursor.getString(12)!!,
      cursor.getString(13),
      cursor.getLong(14)!!,
      cursor.getLong(15)!!,
      cursor.getLong(16),
      cursor.getLong(17)
    )
  }

  /**
   * Returns Task rows for the inbox list; a task that is moved, completed or deleted drops out on
   * the next re-run, because each write to task notifies this query.
   */
  public fun inboxTasks(): Query<Task> = inboxTasks { id, title, description, projectId, color,
      placement, scheduledDate, section, estimatedPomodoros, completedPomodoros, recurrence,
      recurrenceTemplateId, status, completedDate, createdAt, updatedAt, completedAt, deletedAt ->
    Task(
      id,
      title,
      description,
      projectId,
      color,
      placement,
      scheduledDate,
      section,
      estimatedPomodoros,
      completedPomodoros,
      recurrence,
      recurrenceTemplateId,
      status,
      completedDate,
      createdAt,
      updatedAt,
      completedAt,
      deletedAt
    )
  }

  /**
   * Same filter and order as inboxTasks, but for placement SOMEDAY. Placement is compared as exact
   * text, so a task stored with any other value appears in neither list.
   */
  public fun <T : Any> somedayTasks(mapper: (
    id: String,
    title: String,
    description: String?,
    projectId: String?,
    color: String?,
    placement: String,
    scheduledDate: String?,
    section: String,
    estimatedPomodoros: Long?,
    completedPomodoros: Long,
    recurrence: String?,
    recurrenceTemplateId: String?,
    status: String,
    completedDate: String?,
    createdAt: Long,
    updatedAt: Long,
    completedAt: Long?,
    deletedAt: Long?,
  ) -> T): Query<T> = Query(-1_951_396_774, arrayOf("task"), driver, "Todo.sq", "somedayTasks", """
  |SELECT task.id, task.title, task.description, task.projectId, task.color, task.placement, task.scheduledDate, task.section, task.estimatedPomodoros, task.completedPomodoros, task.recurrence, task.recurrenceTemplateId, task.status, task.completedDate, task.createdAt, task.updatedAt, task.completedAt, task.deletedAt
  |FROM task
  |WHERE placement = 'SOMEDAY' AND status = 'ACTIVE' AND deletedAt IS NULL AND recurrence IS NULL
  |ORDER BY createdAt
  """.trimMargin()) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2),
      cursor.getString(3),
      cursor.getString(4),
      cursor.getString(5)!!,
      cursor.getString(6),
      cursor.getString(7)!!,
      cursor.getLong(8),
      cursor.getLong(9)!!,
      cursor.getString(10),
      cursor.getString(11),
      cursor.getString(12)!!,
      cursor.getString(13),
      cursor.getLong(14)!!,
      cursor.getLong(15)!!,
      cursor.getLong(16),
      cursor.getLong(17)
    )
  }

  public fun somedayTasks(): Query<Task> = somedayTasks { id, title, description, projectId, color,
      placement, scheduledDate, section, estimatedPomodoros, completedPomodoros, recurrence,
      recurrenceTemplateId, status, completedDate, createdAt, updatedAt, completedAt, deletedAt ->
    Task(
      id,
      title,
      description,
      projectId,
      color,
      placement,
      scheduledDate,
      section,
      estimatedPomodoros,
      completedPomodoros,
      recurrence,
      recurrenceTemplateId,
      status,
      completedDate,
      createdAt,
      updatedAt,
      completedAt,
      deletedAt
    )
  }

  /**
   * Active scheduled tasks whose scheduledDate sorts before the argument, compared as text,
   * ordered by date and then by creation time. A null argument makes the comparison NULL, so no
   * row matches; rows with a null scheduledDate never match either.
   */
  public fun <T : Any> overdueTasks(scheduledDate: String?, mapper: (
    id: String,
    title: String,
    description: String?,
    projectId: String?,
    color: String?,
    placement: String,
    scheduledDate: String?,
    section: String,
    estimatedPomodoros: Long?,
    completedPomodoros: Long,
    recurrence: String?,
    recurrenceTemplateId: String?,
    status: String,
    completedDate: String?,
    createdAt: Long,
    updatedAt: Long,
    completedAt: Long?,
    deletedAt: Long?,
  ) -> T): Query<T> = OverdueTasksQuery(scheduledDate) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2),
      cursor.getString(3),
      cursor.getString(4),
      cursor.getString(5)!!,
      cursor.getString(6),
      cursor.getString(7)!!,
      cursor.getLong(8),
      cursor.getLong(9)!!,
      cursor.getString(10),
      cursor.getString(11),
      cursor.getString(12)!!,
      cursor.getString(13),
      cursor.getLong(14)!!,
      cursor.getLong(15)!!,
      cursor.getLong(16),
      cursor.getLong(17)
    )
  }

  /**
   * Task form of overdueTasks; the string passed is the cut-off, and tasks on exactly that date
   * are not included.
   */
  public fun overdueTasks(scheduledDate: String?): Query<Task> = overdueTasks(scheduledDate) { id,
      title, description, projectId, color, placement, scheduledDate_, section, estimatedPomodoros,
      completedPomodoros, recurrence, recurrenceTemplateId, status, completedDate, createdAt,
      updatedAt, completedAt, deletedAt ->
    Task(
      id,
      title,
      description,
      projectId,
      color,
      placement,
      scheduledDate_,
      section,
      estimatedPomodoros,
      completedPomodoros,
      recurrence,
      recurrenceTemplateId,
      status,
      completedDate,
      createdAt,
      updatedAt,
      completedAt,
      deletedAt
    )
  }

  /**
   * Mirror of overdueTasks with > in place of <: tasks scheduled strictly after the argument,
   * earliest first. Given the same date string, overdueTasks, activeTasksOnDate and planTasks
   * split the live, active, scheduled tasks without a recurrence rule into three disjoint groups:
   * before, equal and after.
   */
  public fun <T : Any> planTasks(scheduledDate: String?, mapper: (
    id: String,
    title: String,
    description: String?,
    projectId: String?,
    color: String?,
    placement: String,
    scheduledDate: String?,
    section: String,
    estimatedPomodoros: Long?,
    completedPomodoros: Long,
    recurrence: String?,
    recurrenceTemplateId: String?,
    status: String,
    completedDate: String?,
    createdAt: Long,
    updatedAt: Long,
    completedAt: Long?,
    deletedAt: Long?,
  ) -> T): Query<T> = PlanTasksQuery(scheduledDate) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2),
      cursor.getString(3),
      cursor.getString(4),
      cursor.getString(5)!!,
      cursor.getString(6),
      cursor.getString(7)!!,
      cursor.getLong(8),
      cursor.getLong(9)!!,
      cursor.getString(10),
      cursor.getString(11),
      cursor.getString(12)!!,
      cursor.getString(13),
      cursor.getLong(14)!!,
      cursor.getLong(15)!!,
      cursor.getLong(16),
      cursor.getLong(17)
    )
  }

  public fun planTasks(scheduledDate: String?): Query<Task> = planTasks(scheduledDate) { id, title,
      description, projectId, color, placement, scheduledDate_, section, estimatedPomodoros,
      completedPomodoros, recurrence, recurrenceTemplateId, status, completedDate, createdAt,
      updatedAt, completedAt, deletedAt ->
    Task(
      id,
      title,
      description,
      projectId,
      color,
      placement,
      scheduledDate_,
      section,
      estimatedPomodoros,
      completedPomodoros,
      recurrence,
      recurrenceTemplateId,
      status,
      completedDate,
      createdAt,
      updatedAt,
      completedAt,
      deletedAt
    )
  }

  /**
   * Tasks scheduled on exactly the given date, oldest first. Because = NULL never matches in SQL,
   * the subclass switches the operator to IS when the argument is null, and that form selects
   * scheduled tasks that have no date.
   */
  public fun <T : Any> activeTasksOnDate(scheduledDate: String?, mapper: (
    id: String,
    title: String,
    description: String?,
    projectId: String?,
    color: String?,
    placement: String,
    scheduledDate: String?,
    section: String,
    estimatedPomodoros: Long?,
    completedPomodoros: Long,
    recurrence: String?,
    recurrenceTemplateId: String?,
    status: String,
    completedDate: String?,
    createdAt: Long,
    updatedAt: Long,
    completedAt: Long?,
    deletedAt: Long?,
  ) -> T): Query<T> = ActiveTasksOnDateQuery(scheduledDate) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2),
      cursor.getString(3),
      cursor.getString(4),
      cursor.getString(5)!!,
      cursor.getString(6),
      cursor.getString(7)!!,
      cursor.getLong(8),
      cursor.getLong(9)!!,
      cursor.getString(10),
      cursor.getString(11),
      cursor.getString(12)!!,
      cursor.getString(13),
      cursor.getLong(14)!!,
      cursor.getLong(15)!!,
      cursor.getLong(16),
      cursor.getLong(17)
    )
  }

  /**
   * Task form; activeTasksOnDate and countActiveTasksOnDate use the same WHERE clause, so for one
   * database state the list length equals the count.
   */
  public fun activeTasksOnDate(scheduledDate: String?): Query<Task> = activeTasksOnDate(scheduledDate) {
      id, title, description, projectId, color, placement, scheduledDate_, section,
      estimatedPomodoros, completedPomodoros, recurrence, recurrenceTemplateId, status,
      completedDate, createdAt, updatedAt, completedAt, deletedAt ->
    Task(
      id,
      title,
      description,
      projectId,
      color,
      placement,
      scheduledDate_,
      section,
      estimatedPomodoros,
      completedPomodoros,
      recurrence,
      recurrenceTemplateId,
      status,
      completedDate,
      createdAt,
      updatedAt,
      completedAt,
      deletedAt
    )
  }

  /**
   * All live tasks of one project, of any status, except rows with a recurrence rule. A null
   * projectId selects tasks with no project, through the same IS/= switch. Rows are sorted by the
   * status text, so ACTIVE comes before COMPLETED, and then by creation time.
   */
  public fun <T : Any> projectTasks(projectId: String?, mapper: (
    id: String,
    title: String,
    description: String?,
    projectId: String?,
    color: String?,
    placement: String,
    scheduledDate: String?,
    section: String,
    estimatedPomodoros: Long?,
    completedPomodoros: Long,
    recurrence: String?,
    recurrenceTemplateId: String?,
    status: String,
    completedDate: String?,
    createdAt: Long,
    updatedAt: Long,
    completedAt: Long?,
    deletedAt: Long?,
  ) -> T): Query<T> = ProjectTasksQuery(projectId) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2),
      cursor.getString(3),
      cursor.getString(4),
      cursor.getString(5)!!,
      cursor.getString(6),
      cursor.getString(7)!!,
      cursor.getLong(8),
      cursor.getLong(9)!!,
      cursor.getString(10),
      cursor.getString(11),
      cursor.getString(12)!!,
      cursor.getString(13),
      cursor.getLong(14)!!,
      cursor.getLong(15)!!,
      cursor.getLong(16),
      cursor.getLong(17)
    )
  }

  /**
   * Task form of projectTasks; AppServices.deleteProject walks this list to delete a project's
   * tasks one at a time.
   */
  public fun projectTasks(projectId: String?): Query<Task> = projectTasks(projectId) { id, title,
      description, projectId_, color, placement, scheduledDate, section, estimatedPomodoros,
      completedPomodoros, recurrence, recurrenceTemplateId, status, completedDate, createdAt,
      updatedAt, completedAt, deletedAt ->
    Task(
      id,
      title,
      description,
      projectId_,
      color,
      placement,
      scheduledDate,
      section,
      estimatedPomodoros,
      completedPomodoros,
      recurrence,
      recurrenceTemplateId,
      status,
      completedDate,
      createdAt,
      updatedAt,
      completedAt,
      deletedAt
    )
  }

  /**
   * Completed, non-deleted tasks whose completedDate equals the argument, in completion order.
   * Unlike the active-task lists, rows with a recurrence rule are not excluded. A null argument
   * selects completed tasks with no completedDate.
   */
  public fun <T : Any> completedTasksOnDate(completedDate: String?, mapper: (
    id: String,
    title: String,
    description: String?,
    projectId: String?,
    color: String?,
    placement: String,
    scheduledDate: String?,
    section: String,
    estimatedPomodoros: Long?,
    completedPomodoros: Long,
    recurrence: String?,
    recurrenceTemplateId: String?,
    status: String,
    completedDate: String?,
    createdAt: Long,
    updatedAt: Long,
    completedAt: Long?,
    deletedAt: Long?,
  ) -> T): Query<T> = CompletedTasksOnDateQuery(completedDate) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2),
      cursor.getString(3),
      cursor.getString(4),
      cursor.getString(5)!!,
      cursor.getString(6),
      cursor.getString(7)!!,
      cursor.getLong(8),
      cursor.getLong(9)!!,
      cursor.getString(10),
      cursor.getString(11),
      cursor.getString(12)!!,
      cursor.getString(13),
      cursor.getLong(14)!!,
      cursor.getLong(15)!!,
      cursor.getLong(16),
      cursor.getLong(17)
    )
  }

  public fun completedTasksOnDate(completedDate: String?): Query<Task> = completedTasksOnDate(completedDate) {
      id, title, description, projectId, color, placement, scheduledDate, section,
      estimatedPomodoros, completedPomodoros, recurrence, recurrenceTemplateId, status,
      completedDate_, createdAt, updatedAt, completedAt, deletedAt ->
    Task(
      id,
      title,
      description,
      projectId,
      color,
      placement,
      scheduledDate,
      section,
      estimatedPomodoros,
      completedPomodoros,
      recurrence,
      recurrenceTemplateId,
      status,
      completedDate_,
      createdAt,
      updatedAt,
      completedAt,
      deletedAt
    )
  }

  /**
   * BETWEEN includes both ends and compares the strings as text, so from and to must sort in the
   * same order as the dates they stand for. If either bound is null, BETWEEN yields NULL and the
   * result is empty. Rows come ordered by completedDate, then by completedAt.
   */
  public fun <T : Any> completedTasksBetween(from: String?, to: String?, mapper: (
    id: String,
    title: String,
    description: String?,
    projectId: String?,
    color: String?,
    placement: String,
    scheduledDate: String?,
    section: String,
    estimatedPomodoros: Long?,
    completedPomodoros: Long,
    recurrence: String?,
    recurrenceTemplateId: String?,
    status: String,
    completedDate: String?,
    createdAt: Long,
    updatedAt: Long,
    completedAt: Long?,
    deletedAt: Long?,
  ) -> T): Query<T> = CompletedTasksBetweenQuery(from, to) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2),
      cursor.getString(3),
      cursor.getString(4),
      cursor.getString(5)!!,
      cursor.getString(6),
      cursor.getString(7)!!,
      cursor.getLong(8),
      cursor.getLong(9)!!,
      cursor.getString(10),
      cursor.getString(11),
      cursor.getString(12)!!,
      cursor.getString(13),
      cursor.getLong(14)!!,
      cursor.getLong(15)!!,
      cursor.getLong(16),
      cursor.getLong(17)
    )
  }

  public fun completedTasksBetween(from: String?, to: String?): Query<Task> = completedTasksBetween(from, to) {
      id, title, description, projectId, color, placement, scheduledDate, section,
      estimatedPomodoros, completedPomodoros, recurrence, recurrenceTemplateId, status,
      completedDate, createdAt, updatedAt, completedAt, deletedAt ->
    Task(
      id,
      title,
      description,
      projectId,
      color,
      placement,
      scheduledDate,
      section,
      estimatedPomodoros,
      completedPomodoros,
      recurrence,
      recurrenceTemplateId,
      status,
      completedDate,
      createdAt,
      updatedAt,
      completedAt,
      deletedAt
    )
  }

  /**
   * Completed tasks, newest first, one page at a time. Example: limit 20 with offset 40 skips the
   * 40 newest rows and returns rows 41 to 60; an offset past the end gives an empty list.
   */
  public fun <T : Any> completedTasksPaged(limit: Long, offset: Long, mapper: (
    id: String,
    title: String,
    description: String?,
    projectId: String?,
    color: String?,
    placement: String,
    scheduledDate: String?,
    section: String,
    estimatedPomodoros: Long?,
    completedPomodoros: Long,
    recurrence: String?,
    recurrenceTemplateId: String?,
    status: String,
    completedDate: String?,
    createdAt: Long,
    updatedAt: Long,
    completedAt: Long?,
    deletedAt: Long?,
  ) -> T): Query<T> = CompletedTasksPagedQuery(limit, offset) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2),
      cursor.getString(3),
      cursor.getString(4),
      cursor.getString(5)!!,
      cursor.getString(6),
      cursor.getString(7)!!,
      cursor.getLong(8),
      cursor.getLong(9)!!,
      cursor.getString(10),
      cursor.getString(11),
      cursor.getString(12)!!,
      cursor.getString(13),
      cursor.getLong(14)!!,
      cursor.getLong(15)!!,
      cursor.getLong(16),
      cursor.getLong(17)
    )
  }

  /**
   * Task form of the page query; because the sort is by completedDate and then by completedAt,
   * both descending, tasks finished on the same date keep a fixed order between pages as long as
   * their completedAt values differ.
   */
  public fun completedTasksPaged(limit: Long, offset: Long): Query<Task> = completedTasksPaged(limit, offset) {
      id, title, description, projectId, color, placement, scheduledDate, section,
      estimatedPomodoros, completedPomodoros, recurrence, recurrenceTemplateId, status,
      completedDate, createdAt, updatedAt, completedAt, deletedAt ->
    Task(
      id,
      title,
      description,
      projectId,
      color,
      placement,
      scheduledDate,
      section,
      estimatedPomodoros,
      completedPomodoros,
      recurrence,
      recurrenceTemplateId,
      status,
      completedDate,
      createdAt,
      updatedAt,
      completedAt,
      deletedAt
    )
  }

  /**
   * Counts the rows activeTasksOnDate returns for the same argument, with the same IS/= switch for
   * null.
   */
  public fun countActiveTasksOnDate(scheduledDate: String?): Query<Long> = CountActiveTasksOnDateQuery(scheduledDate) { cursor ->
    cursor.getLong(0)!!
  }

  /**
   * Counts the rows overdueTasks returns; a null argument gives 0.
   */
  public fun countOverdueTasks(scheduledDate: String?): Query<Long> = CountOverdueTasksQuery(scheduledDate) { cursor ->
    cursor.getLong(0)!!
  }

  /**
   * Counts the rows completedTasksOnDate returns for the same argument, including rows with a
   * recurrence rule.
   */
  public fun countCompletedTasksOnDate(completedDate: String?): Query<Long> = CountCompletedTasksOnDateQuery(completedDate) { cursor ->
    cursor.getLong(0)!!
  }

  /**
   * Active, non-deleted tasks that point at the given template through recurrenceTemplateId,
   * oldest first. No recurrence filter applies here, so rows are returned whatever their
   * recurrence value. A null argument selects tasks with no template.
   */
  public fun <T : Any> activeInstancesOfTemplate(recurrenceTemplateId: String?, mapper: (
    id: String,
    title: String,
    description: String?,
    projectId: String?,
    color: String?,
    placement: String,
    scheduledDate: String?,
    section: String,
    estimatedPomodoros: Long?,
    completedPomodoros: Long,
    recurrence: String?,
    recurrenceTemplateId: String?,
    status: String,
    completedDate: String?,
    createdAt: Long,
    updatedAt: Long,
    completedAt: Long?,
    deletedAt: Long?,
  ) -> T): Query<T> = ActiveInstancesOfTemplateQuery(recurrenceTemplateId) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2),
      cursor.getString(3),
      cursor.getString(4),
      cursor.getString(5)!!,
      cursor.getString(6),
      cursor.getString(7)!!,
      cursor.getLong(8),
      cursor.getLong(9)!!,
      cursor.getString(10),
      cursor.getString(11),
      cursor.getString(12)!!,
      cursor.getString(13),
      cursor.getLong(14)!!,
      cursor.getLong(15)!!,
      cursor.getLong(16),
      cursor.getLong(17)
    )
  }

  /**
   * Task form; an empty list means the template has no active, live instance at the moment.
   */
  public fun activeInstancesOfTemplate(recurrenceTemplateId: String?): Query<Task> = activeInstancesOfTemplate(recurrenceTemplateId) {
      id, title, description, projectId, color, placement, scheduledDate, section,
      estimatedPomodoros, completedPomodoros, recurrence, recurrenceTemplateId_, status,
      completedDate, createdAt, updatedAt, completedAt, deletedAt ->
    Task(
      id,
      title,
      description,
      projectId,
      color,
      placement,
      scheduledDate,
      section,
      estimatedPomodoros,
      completedPomodoros,
      recurrence,
      recurrenceTemplateId_,
      status,
      completedDate,
      createdAt,
      updatedAt,
      completedAt,
      deletedAt
    )
  }

  /**
   * Returns only the id, template id and creation time of each live, active task that has a
   * template. Sorting by template and then by createdAt keeps each template's instances next to
   * each other, oldest first: rows A1, A2, B1 mean template A has two active instances. The WHERE
   * clause makes the template column non-null, so the mapper takes a String.
   */
  public fun <T : Any> activeInstancesAll(mapper: (
    id: String,
    recurrenceTemplateId: String,
    createdAt: Long,
  ) -> T): Query<T> = Query(100_763_517, arrayOf("task"), driver, "Todo.sq", "activeInstancesAll", """
  |SELECT id, recurrenceTemplateId, createdAt
  |FROM task
  |WHERE recurrenceTemplateId IS NOT NULL AND status = 'ACTIVE' AND deletedAt IS NULL
  |ORDER BY recurrenceTemplateId, createdAt
  """.trimMargin()) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getLong(2)!!
    )
  }

  /**
   * Returns the ActiveInstancesAll row class, which holds just those three columns.
   */
  public fun activeInstancesAll(): Query<ActiveInstancesAll> = activeInstancesAll { id,
      recurrenceTemplateId, createdAt ->
    ActiveInstancesAll(
      id,
      recurrenceTemplateId,
      createdAt
    )
  }

  /**
   * Every task row, with no filter and no order, soft-deleted rows included, so an export holds
   * tombstones as well as live rows.
   */
  public fun <T : Any> exportTasks(mapper: (
    id: String,
    title: String,
    description: String?,
    projectId: String?,
    color: String?,
    placement: String,
    scheduledDate: String?,
    section: String,
    estimatedPomodoros: Long?,
    completedPomodoros: Long,
    recurrence: String?,
    recurrenceTemplateId: String?,
    status: String,
    completedDate: String?,
    createdAt: Long,
    updatedAt: Long,
    completedAt: Long?,
    deletedAt: Long?,
  ) -> T): Query<T> = Query(744_993_702, arrayOf("task"), driver, "Todo.sq", "exportTasks", """
  |SELECT task.id, task.title, task.description, task.projectId, task.color, task.placement, task.scheduledDate, task.section, task.estimatedPomodoros, task.completedPomodoros, task.recurrence, task.recurrenceTemplateId, task.status, task.completedDate, task.createdAt, task.updatedAt, task.completedAt, task.deletedAt
  |FROM task
  """.trimMargin()) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2),
      cursor.getString(3),
      cursor.getString(4),
      cursor.getString(5)!!,
      cursor.getString(6),
      cursor.getString(7)!!,
      cursor.getLong(8),
      cursor.getLong(9)!!,
      cursor.getString(10),
      cursor.getString(11),
      cursor.getString(12)!!,
      cursor.getString(13),
      cursor.getLong(14)!!,
      cursor.getLong(15)!!,
      cursor.getLong(16),
      cursor.getLong(17)
    )
  }

  /**
   * Task form for export; executeAsList on it loads the whole table into one list.
   */
  public fun exportTasks(): Query<Task> = exportTasks { id, title, description, projectId, color,
      placement, scheduledDate, section, estimatedPomodoros, completedPomodoros, recurrence,
      recurrenceTemplateId, status, completedDate, createdAt, updatedAt, completedAt, deletedAt ->
    Task(
      id,
      title,
      description,
      projectId,
      color,
      placement,
      scheduledDate,
      section,
      estimatedPomodoros,
      completedPomodoros,
      recurrence,
      recurrenceTemplateId,
      status,
      completedDate,
      createdAt,
      updatedAt,
      completedAt,
      deletedAt
    )
  }

  /**
   * Live checklist items of one task, in sortOrder order. It listens on the whole
   * taskChecklistItem table, so it re-runs after any checklist write, not only writes to this
   * task's items.
   */
  public fun <T : Any> checklistForTask(taskId: String, mapper: (
    id: String,
    taskId: String,
    title: String,
    completed: Long,
    sortOrder: Long,
    updatedAt: Long,
    deletedAt: Long?,
  ) -> T): Query<T> = ChecklistForTaskQuery(taskId) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getLong(3)!!,
      cursor.getLong(4)!!,
      cursor.getLong(5)!!,
      cursor.getLong(6)
    )
  }

  /**
   * Returns TaskChecklistItem rows; completed stays a Long, and the progress query treats only the
   * value 1 as done.
   */
  public fun checklistForTask(taskId: String): Query<TaskChecklistItem> = checklistForTask(taskId) {
      id, taskId_, title, completed, sortOrder, updatedAt, deletedAt ->
    TaskChecklistItem(
      id,
      taskId_,
      title,
      completed,
      sortOrder,
      updatedAt,
      deletedAt
    )
  }

  /**
   * Looks an item up by id with no deletedAt filter, so a tombstoned item is returned too.
   */
  public fun <T : Any> selectTaskChecklistItem(id: String, mapper: (
    id: String,
    taskId: String,
    title: String,
    completed: Long,
    sortOrder: Long,
    updatedAt: Long,
    deletedAt: Long?,
  ) -> T): Query<T> = SelectTaskChecklistItemQuery(id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getLong(3)!!,
      cursor.getLong(4)!!,
      cursor.getLong(5)!!,
      cursor.getLong(6)
    )
  }

  public fun selectTaskChecklistItem(id: String): Query<TaskChecklistItem> = selectTaskChecklistItem(id) {
      id_, taskId, title, completed, sortOrder, updatedAt, deletedAt ->
    TaskChecklistItem(
      id_,
      taskId,
      title,
      completed,
      sortOrder,
      updatedAt,
      deletedAt
    )
  }

  /**
   * The highest sortOrder among the task's live items, or -1 through COALESCE when it has none.
   * Adding 1 to it gives 0 for a first item and 3 after items 0, 1 and 2. Deleted items are not
   * counted, so a new item can get the same order as a deleted one.
   */
  public fun maxTaskChecklistSortOrder(taskId: String): Query<Long> = MaxTaskChecklistSortOrderQuery(taskId) { cursor ->
    cursor.getLong(0)!!
  }

  /**
   * One row per task with at least one live item. COUNT over the CASE counts only rows whose
   * completed equals exactly 1, because the CASE is NULL otherwise and COUNT skips NULLs; COUNT(*)
   * counts every live item. Example: items with completed 1, 0 and 1 give done 2 and total 3. A
   * task with no live items gets no row.
   */
  public fun <T : Any> taskChecklistProgress(mapper: (
    taskId: String,
    done: Long,
    total: Long,
  ) -> T): Query<T> = Query(-1_590_375_590, arrayOf("taskChecklistItem"), driver, "Todo.sq", "taskChecklistProgress", """
  |SELECT taskId, COUNT(CASE WHEN completed = 1 THEN 1 END) AS done, COUNT(*) AS total
  |FROM taskChecklistItem
  |WHERE deletedAt IS NULL
  |GROUP BY taskId
  """.trimMargin()) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getLong(1)!!,
      cursor.getLong(2)!!
    )
  }

  /**
   * Rows come in no guaranteed order, because the SQL has GROUP BY but no ORDER BY.
   */
  public fun taskChecklistProgress(): Query<TaskChecklistProgress> = taskChecklistProgress { taskId,
      done, total ->
    TaskChecklistProgress(
      taskId,
      done,
      total
    )
  }

  /**
   * Every task checklist row, deleted ones included, in no set order.
   */
  public fun <T : Any> exportTaskChecklistItems(mapper: (
    id: String,
    taskId: String,
    title: String,
    completed: Long,
    sortOrder: Long,
    updatedAt: Long,
    deletedAt: Long?,
  ) -> T): Query<T> = Query(-160_013_945, arrayOf("taskChecklistItem"), driver, "Todo.sq", "exportTaskChecklistItems", """
  |SELECT taskChecklistItem.id, taskChecklistItem.taskId, taskChecklistItem.title, taskChecklistItem.completed, taskChecklistItem.sortOrder, taskChecklistItem.updatedAt, taskChecklistItem.deletedAt
  |FROM taskChecklistItem
  """.trimMargin()) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getLong(3)!!,
      cursor.getLong(4)!!,
      cursor.getLong(5)!!,
      cursor.getLong(6)
    )
  }

  public fun exportTaskChecklistItems(): Query<TaskChecklistItem> = exportTaskChecklistItems { id,
      taskId, title, completed, sortOrder, updatedAt, deletedAt ->
    TaskChecklistItem(
      id,
      taskId,
      title,
      completed,
      sortOrder,
      updatedAt,
      deletedAt
    )
  }

  /**
   * Projects with status ACTIVE and no deletedAt, oldest first; allProjects below drops the status
   * filter.
   */
  public fun <T : Any> activeProjects(mapper: (
    id: String,
    title: String,
    description: String?,
    color: String?,
    status: String,
    createdAt: Long,
    updatedAt: Long,
    deletedAt: Long?,
  ) -> T): Query<T> = Query(-15_154_508, arrayOf("project"), driver, "Todo.sq", "activeProjects", """
  |SELECT project.id, project.title, project.description, project.color, project.status, project.createdAt, project.updatedAt, project.deletedAt
  |FROM project
  |WHERE status = 'ACTIVE' AND deletedAt IS NULL
  |ORDER BY createdAt
  """.trimMargin()) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2),
      cursor.getString(3),
      cursor.getString(4)!!,
      cursor.getLong(5)!!,
      cursor.getLong(6)!!,
      cursor.getLong(7)
    )
  }

  public fun activeProjects(): Query<Project> = activeProjects { id, title, description, color,
      status, createdAt, updatedAt, deletedAt ->
    Project(
      id,
      title,
      description,
      color,
      status,
      createdAt,
      updatedAt,
      deletedAt
    )
  }

  /**
   * Live projects of any status, oldest first.
   */
  public fun <T : Any> allProjects(mapper: (
    id: String,
    title: String,
    description: String?,
    color: String?,
    status: String,
    createdAt: Long,
    updatedAt: Long,
    deletedAt: Long?,
  ) -> T): Query<T> = Query(2_025_640_103, arrayOf("project"), driver, "Todo.sq", "allProjects", """
  |SELECT project.id, project.title, project.description, project.color, project.status, project.createdAt, project.updatedAt, project.deletedAt
  |FROM project
  |WHERE deletedAt IS NULL
  |ORDER BY createdAt
  """.trimMargin()) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2),
      cursor.getString(3),
      cursor.getString(4)!!,
      cursor.getLong(5)!!,
      cursor.getLong(6)!!,
      cursor.getLong(7)
    )
  }

  public fun allProjects(): Query<Project> = allProjects { id, title, description, color, status,
      createdAt, updatedAt, deletedAt ->
    Project(
      id,
      title,
      description,
      color,
      status,
      createdAt,
      updatedAt,
      deletedAt
    )
  }

  /**
   * By id, with no deletedAt filter, so a soft-deleted project is still returned.
   */
  public fun <T : Any> selectProject(id: String, mapper: (
    id: String,
    title: String,
    description: String?,
    color: String?,
    status: String,
    createdAt: Long,
    updatedAt: Long,
    deletedAt: Long?,
  ) -> T): Query<T> = SelectProjectQuery(id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2),
      cursor.getString(3),
      cursor.getString(4)!!,
      cursor.getLong(5)!!,
      cursor.getLong(6)!!,
      cursor.getLong(7)
    )
  }

  public fun selectProject(id: String): Query<Project> = selectProject(id) { id_, title,
      description, color, status, createdAt, updatedAt, deletedAt ->
    Project(
      id_,
      title,
      description,
      color,
      status,
      createdAt,
      updatedAt,
      deletedAt
    )
  }

  /**
   * Every project row, tombstones included.
   */
  public fun <T : Any> exportProjects(mapper: (
    id: String,
    title: String,
    description: String?,
    color: String?,
    status: String,
    createdAt: Long,
    updatedAt: Long,
    deletedAt: Long?,
  ) -> T): Query<T> = Query(1_421_986_146, arrayOf("project"), driver, "Todo.sq", "exportProjects", """
  |SELECT project.id, project.title, project.description, project.color, project.status, project.createdAt, project.updatedAt, project.deletedAt
  |FROM project
  """.trimMargin()) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2),
      cursor.getString(3),
      cursor.getString(4)!!,
      cursor.getLong(5)!!,
      cursor.getLong(6)!!,
      cursor.getLong(7)
    )
  }

  public fun exportProjects(): Query<Project> = exportProjects { id, title, description, color,
      status, createdAt, updatedAt, deletedAt ->
    Project(
      id,
      title,
      description,
      color,
      status,
      createdAt,
      updatedAt,
      deletedAt
    )
  }

  /**
   * The order row for one date, but only if it is not soft-deleted. taskIds comes back as a single
   * String and is not split here.
   */
  public fun <T : Any> selectDayOrder(date: String, mapper: (
    date: String,
    taskIds: String,
    updatedAt: Long,
    deletedAt: Long?,
  ) -> T): Query<T> = SelectDayOrderQuery(date) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getLong(2)!!,
      cursor.getLong(3)
    )
  }

  public fun selectDayOrder(date: String): Query<DayOrder> = selectDayOrder(date) { date_, taskIds,
      updatedAt, deletedAt ->
    DayOrder(
      date_,
      taskIds,
      updatedAt,
      deletedAt
    )
  }

  /**
   * Every day order row, tombstones included.
   */
  public fun <T : Any> exportDayOrders(mapper: (
    date: String,
    taskIds: String,
    updatedAt: Long,
    deletedAt: Long?,
  ) -> T): Query<T> = Query(1_307_646_393, arrayOf("dayOrder"), driver, "Todo.sq", "exportDayOrders", """
  |SELECT dayOrder.date, dayOrder.taskIds, dayOrder.updatedAt, dayOrder.deletedAt
  |FROM dayOrder
  """.trimMargin()) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getLong(2)!!,
      cursor.getLong(3)
    )
  }

  public fun exportDayOrders(): Query<DayOrder> = exportDayOrders { date, taskIds, updatedAt,
      deletedAt ->
    DayOrder(
      date,
      taskIds,
      updatedAt,
      deletedAt
    )
  }

  /**
   * Live sessions of one task, in completion order.
   */
  public fun <T : Any> sessionsForTask(taskId: String, mapper: (
    id: String,
    taskId: String,
    completedAt: Long,
    completedDate: String,
    deletedAt: Long?,
  ) -> T): Query<T> = SessionsForTaskQuery(taskId) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getLong(2)!!,
      cursor.getString(3)!!,
      cursor.getLong(4)
    )
  }

  /**
   * PomodoroSession rows; taskId and completedDate are non-null columns read with !!.
   */
  public fun sessionsForTask(taskId: String): Query<PomodoroSession> = sessionsForTask(taskId) { id,
      taskId_, completedAt, completedDate, deletedAt ->
    PomodoroSession(
      id,
      taskId_,
      completedAt,
      completedDate,
      deletedAt
    )
  }

  /**
   * Number of live sessions whose completedDate equals the argument; the parameter is non-null, so
   * no IS switch is needed.
   */
  public fun countSessionsOnDate(completedDate: String): Query<Long> = CountSessionsOnDateQuery(completedDate) { cursor ->
    cursor.getLong(0)!!
  }

  /**
   * Every session row, deleted ones included.
   */
  public fun <T : Any> exportPomodoroSessions(mapper: (
    id: String,
    taskId: String,
    completedAt: Long,
    completedDate: String,
    deletedAt: Long?,
  ) -> T): Query<T> = Query(1_767_434_254, arrayOf("pomodoroSession"), driver, "Todo.sq", "exportPomodoroSessions", """
  |SELECT pomodoroSession.id, pomodoroSession.taskId, pomodoroSession.completedAt, pomodoroSession.completedDate, pomodoroSession.deletedAt
  |FROM pomodoroSession
  """.trimMargin()) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getLong(2)!!,
      cursor.getString(3)!!,
      cursor.getLong(4)
    )
  }

  public fun exportPomodoroSessions(): Query<PomodoroSession> = exportPomodoroSessions { id, taskId,
      completedAt, completedDate, deletedAt ->
    PomodoroSession(
      id,
      taskId,
      completedAt,
      completedDate,
      deletedAt
    )
  }

  /**
   * Habits that are neither archived nor deleted, in sortOrder order.
   */
  public fun <T : Any> activeHabits(mapper: (
    id: String,
    title: String,
    description: String?,
    color: String?,
    sortOrder: Long,
    createdAt: Long,
    updatedAt: Long,
    archivedAt: Long?,
    deletedAt: Long?,
  ) -> T): Query<T> = Query(-736_756_167, arrayOf("habit"), driver, "Todo.sq", "activeHabits", """
  |SELECT habit.id, habit.title, habit.description, habit.color, habit.sortOrder, habit.createdAt, habit.updatedAt, habit.archivedAt, habit.deletedAt
  |FROM habit
  |WHERE archivedAt IS NULL AND deletedAt IS NULL
  |ORDER BY sortOrder
  """.trimMargin()) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2),
      cursor.getString(3),
      cursor.getLong(4)!!,
      cursor.getLong(5)!!,
      cursor.getLong(6)!!,
      cursor.getLong(7),
      cursor.getLong(8)
    )
  }

  public fun activeHabits(): Query<Habit> = activeHabits { id, title, description, color, sortOrder,
      createdAt, updatedAt, archivedAt, deletedAt ->
    Habit(
      id,
      title,
      description,
      color,
      sortOrder,
      createdAt,
      updatedAt,
      archivedAt,
      deletedAt
    )
  }

  /**
   * Habits that have an archivedAt value and no deletedAt. The WHERE clause makes archivedAt
   * non-null, so the mapper takes it as Long rather than Long?.
   */
  public fun <T : Any> archivedHabits(mapper: (
    id: String,
    title: String,
    description: String?,
    color: String?,
    sortOrder: Long,
    createdAt: Long,
    updatedAt: Long,
    archivedAt: Long,
    deletedAt: Long?,
  ) -> T): Query<T> = Query(-1_346_736_875, arrayOf("habit"), driver, "Todo.sq", "archivedHabits", """
  |SELECT habit.id, habit.title, habit.description, habit.color, habit.sortOrder, habit.createdAt, habit.updatedAt, habit.archivedAt, habit.deletedAt
  |FROM habit
  |WHERE archivedAt IS NOT NULL AND deletedAt IS NULL
  |ORDER BY sortOrder
  """.trimMargin()) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2),
      cursor.getString(3),
      cursor.getLong(4)!!,
      cursor.getLong(5)!!,
      cursor.getLong(6)!!,
      cursor.getLong(7)!!,
      cursor.getLong(8)
    )
  }

  /**
   * Builds ArchivedHabits rather than Habit because of that non-null archivedAt.
   */
  public fun archivedHabits(): Query<ArchivedHabits> = archivedHabits { id, title, description,
      color, sortOrder, createdAt, updatedAt, archivedAt, deletedAt ->
    ArchivedHabits(
      id,
      title,
      description,
      color,
      sortOrder,
      createdAt,
      updatedAt,
      archivedAt,
      deletedAt
    )
  }

  /**
   * Archived and unarchived habits together, deleted ones left out, in sortOrder order.
   */
  public fun <T : Any> allHabits(mapper: (
    id: String,
    title: String,
    description: String?,
    color: String?,
    sortOrder: Long,
    createdAt: Long,
    updatedAt: Long,
    archivedAt: Long?,
    deletedAt: Long?,
  ) -> T): Query<T> = Query(-2_093_290_260, arrayOf("habit"), driver, "Todo.sq", "allHabits", """
  |SELECT habit.id, habit.title, habit.description, habit.color, habit.sortOrder, habit.createdAt, habit.updatedAt, habit.archivedAt, habit.deletedAt
  |FROM habit
  |WHERE deletedAt IS NULL
  |ORDER BY sortOrder
  """.trimMargin()) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2),
      cursor.getString(3),
      cursor.getLong(4)!!,
      cursor.getLong(5)!!,
      cursor.getLong(6)!!,
      cursor.getLong(7),
      cursor.getLong(8)
    )
  }

  public fun allHabits(): Query<Habit> = allHabits { id, title, description, color, sortOrder,
      createdAt, updatedAt, archivedAt, deletedAt ->
    Habit(
      id,
      title,
      description,
      color,
      sortOrder,
      createdAt,
      updatedAt,
      archivedAt,
      deletedAt
    )
  }

  /**
   * By id, returning archived and soft-deleted habits alike.
   */
  public fun <T : Any> selectHabit(id: String, mapper: (
    id: String,
    title: String,
    description: String?,
    color: String?,
    sortOrder: Long,
    createdAt: Long,
    updatedAt: Long,
    archivedAt: Long?,
    deletedAt: Long?,
  ) -> T): Query<T> = SelectHabitQuery(id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2),
      cursor.getString(3),
      cursor.getLong(4)!!,
      cursor.getLong(5)!!,
      cursor.getLong(6)!!,
      cursor.getLong(7),
      cursor.getLong(8)
    )
  }

  public fun selectHabit(id: String): Query<Habit> = selectHabit(id) { id_, title, description,
      color, sortOrder, createdAt, updatedAt, archivedAt, deletedAt ->
    Habit(
      id_,
      title,
      description,
      color,
      sortOrder,
      createdAt,
      updatedAt,
      archivedAt,
      deletedAt
    )
  }

  /**
   * Counts the rows activeHabits returns.
   */
  public fun countActiveHabits(): Query<Long> = Query(320_728_384, arrayOf("habit"), driver, "Todo.sq", "countActiveHabits", """
  |SELECT COUNT(*)
  |FROM habit
  |WHERE archivedAt IS NULL AND deletedAt IS NULL
  """.trimMargin()) { cursor ->
    cursor.getLong(0)!!
  }

  /**
   * The highest sortOrder over all habit rows, archived and deleted ones included, or -1 for an
   * empty table. Example: rows with orders 0 and 4 give 4 even when the row with 4 is deleted.
   */
  public fun maxHabitSortOrder(): Query<Long> = Query(-1_766_075_860, arrayOf("habit"), driver, "Todo.sq", "maxHabitSortOrder", """
  |SELECT COALESCE(MAX(sortOrder), -1)
  |FROM habit
  """.trimMargin()) { cursor ->
    cursor.getLong(0)!!
  }

  /**
   * Every habit row, tombstones included, in no set order.
   */
  public fun <T : Any> exportHabits(mapper: (
    id: String,
    title: String,
    description: String?,
    color: String?,
    sortOrder: Long,
    createdAt: Long,
    updatedAt: Long,
    archivedAt: Long?,
    deletedAt: Long?,
  ) -> T): Query<T> = Query(1_275_910_247, arrayOf("habit"), driver, "Todo.sq", "exportHabits", """
  |SELECT habit.id, habit.title, habit.description, habit.color, habit.sortOrder, habit.createdAt, habit.updatedAt, habit.archivedAt, habit.deletedAt
  |FROM habit
  """.trimMargin()) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2),
      cursor.getString(3),
      cursor.getLong(4)!!,
      cursor.getLong(5)!!,
      cursor.getLong(6)!!,
      cursor.getLong(7),
      cursor.getLong(8)
    )
  }

  public fun exportHabits(): Query<Habit> = exportHabits { id, title, description, color, sortOrder,
      createdAt, updatedAt, archivedAt, deletedAt ->
    Habit(
      id,
      title,
      description,
      color,
      sortOrder,
      createdAt,
      updatedAt,
      archivedAt,
      deletedAt
    )
  }

  /**
   * All live records whose completed is 1, across every habit, in no set order.
   */
  public fun <T : Any> completedRecords(mapper: (
    habitId: String,
    date: String,
    completed: Long,
    updatedAt: Long,
    deletedAt: Long?,
  ) -> T): Query<T> = Query(126_442_891, arrayOf("habitRecord"), driver, "Todo.sq", "completedRecords", """
  |SELECT habitRecord.habitId, habitRecord.date, habitRecord.completed, habitRecord.updatedAt, habitRecord.deletedAt
  |FROM habitRecord
  |WHERE completed = 1 AND deletedAt IS NULL
  """.trimMargin()) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getLong(2)!!,
      cursor.getLong(3)!!,
      cursor.getLong(4)
    )
  }

  public fun completedRecords(): Query<HabitRecord> = completedRecords { habitId, date, completed,
      updatedAt, deletedAt ->
    HabitRecord(
      habitId,
      date,
      completed,
      updatedAt,
      deletedAt
    )
  }

  /**
   * One habit's live, completed records, ordered by the date text.
   */
  public fun <T : Any> completedRecordsForHabit(habitId: String, mapper: (
    habitId: String,
    date: String,
    completed: Long,
    updatedAt: Long,
    deletedAt: Long?,
  ) -> T): Query<T> = CompletedRecordsForHabitQuery(habitId) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getLong(2)!!,
      cursor.getLong(3)!!,
      cursor.getLong(4)
    )
  }

  public fun completedRecordsForHabit(habitId: String): Query<HabitRecord> = completedRecordsForHabit(habitId) {
      habitId_, date, completed, updatedAt, deletedAt ->
    HabitRecord(
      habitId_,
      date,
      completed,
      updatedAt,
      deletedAt
    )
  }

  /**
   * The record for one habit and date, with no completed or deletedAt filter, so a record marked
   * not done or soft-deleted is still returned.
   */
  public fun <T : Any> selectHabitRecord(habitId: String, date: String, mapper: (
    habitId: String,
    date: String,
    completed: Long,
    updatedAt: Long,
    deletedAt: Long?,
  ) -> T): Query<T> = SelectHabitRecordQuery(habitId, date) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getLong(2)!!,
      cursor.getLong(3)!!,
      cursor.getLong(4)
    )
  }

  public fun selectHabitRecord(habitId: String, date: String): Query<HabitRecord> = selectHabitRecord(habitId, date) {
      habitId_, date_, completed, updatedAt, deletedAt ->
    HabitRecord(
      habitId_,
      date_,
      completed,
      updatedAt,
      deletedAt
    )
  }

  /**
   * Every habit record row, in no set order.
   */
  public fun <T : Any> exportHabitRecords(mapper: (
    habitId: String,
    date: String,
    completed: Long,
    updatedAt: Long,
    deletedAt: Long?,
  ) -> T): Query<T> = Query(2_113_914_646, arrayOf("habitRecord"), driver, "Todo.sq", "exportHabitRecords", """
  |SELECT habitRecord.habitId, habitRecord.date, habitRecord.completed, habitRecord.updatedAt, habitRecord.deletedAt
  |FROM habitRecord
  """.trimMargin()) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getLong(2)!!,
      cursor.getLong(3)!!,
      cursor.getLong(4)
    )
  }

  public fun exportHabitRecords(): Query<HabitRecord> = exportHabitRecords { habitId, date,
      completed, updatedAt, deletedAt ->
    HabitRecord(
      habitId,
      date,
      completed,
      updatedAt,
      deletedAt
    )
  }

  /**
   * At most one cycle: among live cycles with status ACTIVE, the one whose startDate text sorts
   * last. If several are active, the others do not appear here; countActiveCycles reports how many
   * there are.
   */
  public fun <T : Any> activeCycle(mapper: (
    id: String,
    title: String,
    startDate: String,
    endDate: String,
    status: String,
    createdAt: Long,
    updatedAt: Long,
    deletedAt: Long?,
  ) -> T): Query<T> = Query(1_773_447_404, arrayOf("cycle"), driver, "Todo.sq", "activeCycle", """
  |SELECT cycle.id, cycle.title, cycle.startDate, cycle.endDate, cycle.status, cycle.createdAt, cycle.updatedAt, cycle.deletedAt
  |FROM cycle
  |WHERE status = 'ACTIVE' AND deletedAt IS NULL
  |ORDER BY startDate DESC
  |LIMIT 1
  """.trimMargin()) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4)!!,
      cursor.getLong(5)!!,
      cursor.getLong(6)!!,
      cursor.getLong(7)
    )
  }

  /**
   * Cycle form; executeAsOneOrNull on it gives null when no live cycle is ACTIVE, and LIMIT 1
   * keeps the result to one row.
   */
  public fun activeCycle(): Query<Cycle> = activeCycle { id, title, startDate, endDate, status,
      createdAt, updatedAt, deletedAt ->
    Cycle(
      id,
      title,
      startDate,
      endDate,
      status,
      createdAt,
      updatedAt,
      deletedAt
    )
  }

  /**
   * Live cycles with any status other than ACTIVE, latest start first.
   */
  public fun <T : Any> cyclesHistory(mapper: (
    id: String,
    title: String,
    startDate: String,
    endDate: String,
    status: String,
    createdAt: Long,
    updatedAt: Long,
    deletedAt: Long?,
  ) -> T): Query<T> = Query(318_822_387, arrayOf("cycle"), driver, "Todo.sq", "cyclesHistory", """
  |SELECT cycle.id, cycle.title, cycle.startDate, cycle.endDate, cycle.status, cycle.createdAt, cycle.updatedAt, cycle.deletedAt
  |FROM cycle
  |WHERE status != 'ACTIVE' AND deletedAt IS NULL
  |ORDER BY startDate DESC
  """.trimMargin()) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4)!!,
      cursor.getLong(5)!!,
      cursor.getLong(6)!!,
      cursor.getLong(7)
    )
  }

  public fun cyclesHistory(): Query<Cycle> = cyclesHistory { id, title, startDate, endDate, status,
      createdAt, updatedAt, deletedAt ->
    Cycle(
      id,
      title,
      startDate,
      endDate,
      status,
      createdAt,
      updatedAt,
      deletedAt
    )
  }

  /**
   * By id, with no status or deletedAt filter.
   */
  public fun <T : Any> selectCycle(id: String, mapper: (
    id: String,
    title: String,
    startDate: String,
    endDate: String,
    status: String,
    createdAt: Long,
    updatedAt: Long,
    deletedAt: Long?,
  ) -> T): Query<T> = SelectCycleQuery(id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4)!!,
      cursor.getLong(5)!!,
      cursor.getLong(6)!!,
      cursor.getLong(7)
    )
  }

  public fun selectCycle(id: String): Query<Cycle> = selectCycle(id) { id_, title, startDate,
      endDate, status, createdAt, updatedAt, deletedAt ->
    Cycle(
      id_,
      title,
      startDate,
      endDate,
      status,
      createdAt,
      updatedAt,
      deletedAt
    )
  }

  /**
   * Counts live cycles with status ACTIVE; a value above 1 means activeCycle is showing only one
   * of them.
   */
  public fun countActiveCycles(): Query<Long> = Query(199_779_342, arrayOf("cycle"), driver, "Todo.sq", "countActiveCycles", """
  |SELECT COUNT(*)
  |FROM cycle
  |WHERE status = 'ACTIVE' AND deletedAt IS NULL
  """.trimMargin()) { cursor ->
    cursor.getLong(0)!!
  }

  /**
   * Every cycle row, tombstones included.
   */
  public fun <T : Any> exportCycles(mapper: (
    id: String,
    title: String,
    startDate: String,
    endDate: String,
    status: String,
    createdAt: Long,
    updatedAt: Long,
    deletedAt: Long?,
  ) -> T): Query<T> = Query(1_154_961_205, arrayOf("cycle"), driver, "Todo.sq", "exportCycles", """
  |SELECT cycle.id, cycle.title, cycle.startDate, cycle.endDate, cycle.status, cycle.createdAt, cycle.updatedAt, cycle.deletedAt
  |FROM cycle
  """.trimMargin()) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4)!!,
      cursor.getLong(5)!!,
      cursor.getLong(6)!!,
      cursor.getLong(7)
    )
  }

  public fun exportCycles(): Query<Cycle> = exportCycles { id, title, startDate, endDate, status,
      createdAt, updatedAt, deletedAt ->
    Cycle(
      id,
      title,
      startDate,
      endDate,
      status,
      createdAt,
      updatedAt,
      deletedAt
    )
  }

  /**
   * Live goals of one cycle, oldest first.
   */
  public fun <T : Any> goalsForCycle(cycleId: String, mapper: (
    id: String,
    cycleId: String,
    title: String,
    description: String?,
    color: String?,
    createdAt: Long,
    updatedAt: Long,
    deletedAt: Long?,
  ) -> T): Query<T> = GoalsForCycleQuery(cycleId) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3),
      cursor.getString(4),
      cursor.getLong(5)!!,
      cursor.getLong(6)!!,
      cursor.getLong(7)
    )
  }

  public fun goalsForCycle(cycleId: String): Query<Goal> = goalsForCycle(cycleId) { id, cycleId_,
      title, description, color, createdAt, updatedAt, deletedAt ->
    Goal(
      id,
      cycleId_,
      title,
      description,
      color,
      createdAt,
      updatedAt,
      deletedAt
    )
  }

  /**
   * Counts the rows goalsForCycle returns for the same cycle.
   */
  public fun countGoalsForCycle(cycleId: String): Query<Long> = CountGoalsForCycleQuery(cycleId) { cursor ->
    cursor.getLong(0)!!
  }

  /**
   * By id, soft-deleted goals included.
   */
  public fun <T : Any> selectGoal(id: String, mapper: (
    id: String,
    cycleId: String,
    title: String,
    description: String?,
    color: String?,
    createdAt: Long,
    updatedAt: Long,
    deletedAt: Long?,
  ) -> T): Query<T> = SelectGoalQuery(id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3),
      cursor.getString(4),
      cursor.getLong(5)!!,
      cursor.getLong(6)!!,
      cursor.getLong(7)
    )
  }

  public fun selectGoal(id: String): Query<Goal> = selectGoal(id) { id_, cycleId, title,
      description, color, createdAt, updatedAt, deletedAt ->
    Goal(
      id_,
      cycleId,
      title,
      description,
      color,
      createdAt,
      updatedAt,
      deletedAt
    )
  }

  /**
   * Every goal row, tombstones included.
   */
  public fun <T : Any> exportGoals(mapper: (
    id: String,
    cycleId: String,
    title: String,
    description: String?,
    color: String?,
    createdAt: Long,
    updatedAt: Long,
    deletedAt: Long?,
  ) -> T): Query<T> = Query(733_387_736, arrayOf("goal"), driver, "Todo.sq", "exportGoals", """
  |SELECT goal.id, goal.cycleId, goal.title, goal.description, goal.color, goal.createdAt, goal.updatedAt, goal.deletedAt
  |FROM goal
  """.trimMargin()) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3),
      cursor.getString(4),
      cursor.getLong(5)!!,
      cursor.getLong(6)!!,
      cursor.getLong(7)
    )
  }

  public fun exportGoals(): Query<Goal> = exportGoals { id, cycleId, title, description, color,
      createdAt, updatedAt, deletedAt ->
    Goal(
      id,
      cycleId,
      title,
      description,
      color,
      createdAt,
      updatedAt,
      deletedAt
    )
  }

  /**
   * Live checklist items of one goal, in sortOrder order; completedAt is nullable and is read
   * separately from completed.
   */
  public fun <T : Any> checklistForGoal(goalId: String, mapper: (
    id: String,
    goalId: String,
    title: String,
    completed: Long,
    completedAt: Long?,
    sortOrder: Long,
    updatedAt: Long,
    deletedAt: Long?,
  ) -> T): Query<T> = ChecklistForGoalQuery(goalId) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getLong(3)!!,
      cursor.getLong(4),
      cursor.getLong(5)!!,
      cursor.getLong(6)!!,
      cursor.getLong(7)
    )
  }

  public fun checklistForGoal(goalId: String): Query<GoalChecklistItem> = checklistForGoal(goalId) {
      id, goalId_, title, completed, completedAt, sortOrder, updatedAt, deletedAt ->
    GoalChecklistItem(
      id,
      goalId_,
      title,
      completed,
      completedAt,
      sortOrder,
      updatedAt,
      deletedAt
    )
  }

  /**
   * A goal checklist item by id, deleted or not.
   */
  public fun <T : Any> selectChecklistItem(id: String, mapper: (
    id: String,
    goalId: String,
    title: String,
    completed: Long,
    completedAt: Long?,
    sortOrder: Long,
    updatedAt: Long,
    deletedAt: Long?,
  ) -> T): Query<T> = SelectChecklistItemQuery(id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getLong(3)!!,
      cursor.getLong(4),
      cursor.getLong(5)!!,
      cursor.getLong(6)!!,
      cursor.getLong(7)
    )
  }

  public fun selectChecklistItem(id: String): Query<GoalChecklistItem> = selectChecklistItem(id) {
      id_, goalId, title, completed, completedAt, sortOrder, updatedAt, deletedAt ->
    GoalChecklistItem(
      id_,
      goalId,
      title,
      completed,
      completedAt,
      sortOrder,
      updatedAt,
      deletedAt
    )
  }

  /**
   * Same rule as maxTaskChecklistSortOrder, for a goal: the highest live sortOrder, or -1 when the
   * goal has no live items.
   */
  public fun maxChecklistSortOrder(goalId: String): Query<Long> = MaxChecklistSortOrderQuery(goalId) { cursor ->
    cursor.getLong(0)!!
  }

  /**
   * Every goal checklist row, tombstones included.
   */
  public fun <T : Any> exportChecklistItems(mapper: (
    id: String,
    goalId: String,
    title: String,
    completed: Long,
    completedAt: Long?,
    sortOrder: Long,
    updatedAt: Long,
    deletedAt: Long?,
  ) -> T): Query<T> = Query(532_127_906, arrayOf("goalChecklistItem"), driver, "Todo.sq", "exportChecklistItems", """
  |SELECT goalChecklistItem.id, goalChecklistItem.goalId, goalChecklistItem.title, goalChecklistItem.completed, goalChecklistItem.completedAt, goalChecklistItem.sortOrder, goalChecklistItem.updatedAt, goalChecklistItem.deletedAt
  |FROM goalChecklistItem
  """.trimMargin()) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getLong(3)!!,
      cursor.getLong(4),
      cursor.getLong(5)!!,
      cursor.getLong(6)!!,
      cursor.getLong(7)
    )
  }

  public fun exportChecklistItems(): Query<GoalChecklistItem> = exportChecklistItems { id, goalId,
      title, completed, completedAt, sortOrder, updatedAt, deletedAt ->
    GoalChecklistItem(
      id,
      goalId,
      title,
      completed,
      completedAt,
      sortOrder,
      updatedAt,
      deletedAt
    )
  }

  /**
   * Live metrics of one goal, sorted by title text; the three values are read with getDouble and
   * must be non-null.
   */
  public fun <T : Any> metricsForGoal(goalId: String, mapper: (
    id: String,
    goalId: String,
    title: String,
    unit: String?,
    startValue: Double,
    currentValue: Double,
    targetValue: Double,
    updatedAt: Long,
    deletedAt: Long?,
  ) -> T): Query<T> = MetricsForGoalQuery(goalId) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3),
      cursor.getDouble(4)!!,
      cursor.getDouble(5)!!,
      cursor.getDouble(6)!!,
      cursor.getLong(7)!!,
      cursor.getLong(8)
    )
  }

  public fun metricsForGoal(goalId: String): Query<GoalMetric> = metricsForGoal(goalId) { id,
      goalId_, title, unit, startValue, currentValue, targetValue, updatedAt, deletedAt ->
    GoalMetric(
      id,
      goalId_,
      title,
      unit,
      startValue,
      currentValue,
      targetValue,
      updatedAt,
      deletedAt
    )
  }

  /**
   * A metric by id, deleted or not.
   */
  public fun <T : Any> selectMetric(id: String, mapper: (
    id: String,
    goalId: String,
    title: String,
    unit: String?,
    startValue: Double,
    currentValue: Double,
    targetValue: Double,
    updatedAt: Long,
    deletedAt: Long?,
  ) -> T): Query<T> = SelectMetricQuery(id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3),
      cursor.getDouble(4)!!,
      cursor.getDouble(5)!!,
      cursor.getDouble(6)!!,
      cursor.getLong(7)!!,
      cursor.getLong(8)
    )
  }

  public fun selectMetric(id: String): Query<GoalMetric> = selectMetric(id) { id_, goalId, title,
      unit, startValue, currentValue, targetValue, updatedAt, deletedAt ->
    GoalMetric(
      id_,
      goalId,
      title,
      unit,
      startValue,
      currentValue,
      targetValue,
      updatedAt,
      deletedAt
    )
  }

  /**
   * Every metric row, tombstones included.
   */
  public fun <T : Any> exportMetrics(mapper: (
    id: String,
    goalId: String,
    title: String,
    unit: String?,
    startValue: Double,
    currentValue: Double,
    targetValue: Double,
    updatedAt: Long,
    deletedAt: Long?,
  ) -> T): Query<T> = Query(1_172_460_251, arrayOf("goalMetric"), driver, "Todo.sq", "exportMetrics", """
  |SELECT goalMetric.id, goalMetric.goalId, goalMetric.title, goalMetric.unit, goalMetric.startValue, goalMetric.currentValue, goalMetric.targetValue, goalMetric.updatedAt, goalMetric.deletedAt
  |FROM goalMetric
  """.trimMargin()) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3),
      cursor.getDouble(4)!!,
      cursor.getDouble(5)!!,
      cursor.getDouble(6)!!,
      cursor.getLong(7)!!,
      cursor.getLong(8)
    )
  }

  public fun exportMetrics(): Query<GoalMetric> = exportMetrics { id, goalId, title, unit,
      startValue, currentValue, targetValue, updatedAt, deletedAt ->
    GoalMetric(
      id,
      goalId,
      title,
      unit,
      startValue,
      currentValue,
      targetValue,
      updatedAt,
      deletedAt
    )
  }

  /**
   * Live weekly reports of one cycle, ordered by weekNumber as a number, so week 10 comes after
   * week 9.
   */
  public fun <T : Any> reportsForCycle(cycleId: String, mapper: (
    id: String,
    cycleId: String,
    weekNumber: Long,
    summary: String?,
    createdAt: Long,
    updatedAt: Long,
    deletedAt: Long?,
  ) -> T): Query<T> = ReportsForCycleQuery(cycleId) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getLong(2)!!,
      cursor.getString(3),
      cursor.getLong(4)!!,
      cursor.getLong(5)!!,
      cursor.getLong(6)
    )
  }

  public fun reportsForCycle(cycleId: String): Query<WeeklyReport> = reportsForCycle(cycleId) { id,
      cycleId_, weekNumber, summary, createdAt, updatedAt, deletedAt ->
    WeeklyReport(
      id,
      cycleId_,
      weekNumber,
      summary,
      createdAt,
      updatedAt,
      deletedAt
    )
  }

  /**
   * The live report for one cycle and week number; the result is empty if none exists or if it is
   * soft-deleted.
   */
  public fun <T : Any> reportForWeek(cycleId: String, weekNumber: Long, mapper: (
    id: String,
    cycleId: String,
    weekNumber: Long,
    summary: String?,
    createdAt: Long,
    updatedAt: Long,
    deletedAt: Long?,
  ) -> T): Query<T> = ReportForWeekQuery(cycleId, weekNumber) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getLong(2)!!,
      cursor.getString(3),
      cursor.getLong(4)!!,
      cursor.getLong(5)!!,
      cursor.getLong(6)
    )
  }

  public fun reportForWeek(cycleId: String, weekNumber: Long): Query<WeeklyReport> = reportForWeek(cycleId, weekNumber) {
      id, cycleId_, weekNumber_, summary, createdAt, updatedAt, deletedAt ->
    WeeklyReport(
      id,
      cycleId_,
      weekNumber_,
      summary,
      createdAt,
      updatedAt,
      deletedAt
    )
  }

  /**
   * A report by id, soft-deleted reports included.
   */
  public fun <T : Any> selectReport(id: String, mapper: (
    id: String,
    cycleId: String,
    weekNumber: Long,
    summary: String?,
    createdAt: Long,
    updatedAt: Long,
    deletedAt: Long?,
  ) -> T): Query<T> = SelectReportQuery(id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getLong(2)!!,
      cursor.getString(3),
      cursor.getLong(4)!!,
      cursor.getLong(5)!!,
      cursor.getLong(6)
    )
  }

  public fun selectReport(id: String): Query<WeeklyReport> = selectReport(id) { id_, cycleId,
      weekNumber, summary, createdAt, updatedAt, deletedAt ->
    WeeklyReport(
      id_,
      cycleId,
      weekNumber,
      summary,
      createdAt,
      updatedAt,
      deletedAt
    )
  }

  /**
   * Every weekly report row, tombstones included.
   */
  public fun <T : Any> exportReports(mapper: (
    id: String,
    cycleId: String,
    weekNumber: Long,
    summary: String?,
    createdAt: Long,
    updatedAt: Long,
    deletedAt: Long?,
  ) -> T): Query<T> = Query(1_311_237_079, arrayOf("weeklyReport"), driver, "Todo.sq", "exportReports", """
  |SELECT weeklyReport.id, weeklyReport.cycleId, weeklyReport.weekNumber, weeklyReport.summary, weeklyReport.createdAt, weeklyReport.updatedAt, weeklyReport.deletedAt
  |FROM weeklyReport
  """.trimMargin()) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getLong(2)!!,
      cursor.getString(3),
      cursor.getLong(4)!!,
      cursor.getLong(5)!!,
      cursor.getLong(6)
    )
  }

  public fun exportReports(): Query<WeeklyReport> = exportReports { id, cycleId, weekNumber,
      summary, createdAt, updatedAt, deletedAt ->
    WeeklyReport(
      id,
      cycleId,
      weekNumber,
      summary,
      createdAt,
      updatedAt,
      deletedAt
    )
  }

  /**
   * Live snapshots of one metric, ordered by weekNumber. A snapshot has no id of its own; it is
   * addressed by metric and week, as selectSnapshot shows.
   */
  public fun <T : Any> snapshotsForMetric(metricId: String, mapper: (
    metricId: String,
    weekNumber: Long,
    value_: Double,
    updatedAt: Long,
    deletedAt: Long?,
  ) -> T): Query<T> = SnapshotsForMetricQuery(metricId) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getLong(1)!!,
      cursor.getDouble(2)!!,
      cursor.getLong(3)!!,
      cursor.getLong(4)
    )
  }

  public fun snapshotsForMetric(metricId: String): Query<MetricSnapshot> = snapshotsForMetric(metricId) {
      metricId_, weekNumber, value_, updatedAt, deletedAt ->
    MetricSnapshot(
      metricId_,
      weekNumber,
      value_,
      updatedAt,
      deletedAt
    )
  }

  /**
   * The snapshot for one metric and week, with no deletedAt filter.
   */
  public fun <T : Any> selectSnapshot(metricId: String, weekNumber: Long, mapper: (
    metricId: String,
    weekNumber: Long,
    value_: Double,
    updatedAt: Long,
    deletedAt: Long?,
  ) -> T): Query<T> = SelectSnapshotQuery(metricId, weekNumber) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getLong(1)!!,
      cursor.getDouble(2)!!,
      cursor.getLong(3)!!,
      cursor.getLong(4)
    )
  }

  public fun selectSnapshot(metricId: String, weekNumber: Long): Query<MetricSnapshot> = selectSnapshot(metricId, weekNumber) {
      metricId_, weekNumber_, value_, updatedAt, deletedAt ->
    MetricSnapshot(
      metricId_,
      weekNumber_,
      value_,
      updatedAt,
      deletedAt
    )
  }

  /**
   * Every snapshot row, tombstones included.
   */
  public fun <T : Any> exportSnapshots(mapper: (
    metricId: String,
    weekNumber: Long,
    value_: Double,
    updatedAt: Long,
    deletedAt: Long?,
  ) -> T): Query<T> = Query(-2_027_073_721, arrayOf("metricSnapshot"), driver, "Todo.sq", "exportSnapshots", """
  |SELECT metricSnapshot.metricId, metricSnapshot.weekNumber, metricSnapshot.value, metricSnapshot.updatedAt, metricSnapshot.deletedAt
  |FROM metricSnapshot
  """.trimMargin()) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getLong(1)!!,
      cursor.getDouble(2)!!,
      cursor.getLong(3)!!,
      cursor.getLong(4)
    )
  }

  public fun exportSnapshots(): Query<MetricSnapshot> = exportSnapshots { metricId, weekNumber,
      value_, updatedAt, deletedAt ->
    MetricSnapshot(
      metricId,
      weekNumber,
      value_,
      updatedAt,
      deletedAt
    )
  }

  /**
   * Every pending outbox row, oldest queuedAt first; queuedAt sets the order but is not returned.
   */
  public fun <T : Any> selectOutbox(mapper: (
    entity: String,
    recordId: String,
    payload: String,
  ) -> T): Query<T> = Query(98_220_525, arrayOf("outbox"), driver, "Todo.sq", "selectOutbox", """
  |SELECT entity, recordId, payload
  |FROM outbox
  |ORDER BY queuedAt
  """.trimMargin()) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!
    )
  }

  /**
   * SelectOutbox holds entity, recordId and payload, the three values that deleteOutboxIfUnchanged
   * matches on.
   */
  public fun selectOutbox(): Query<SelectOutbox> = selectOutbox { entity, recordId, payload ->
    SelectOutbox(
      entity,
      recordId,
      payload
    )
  }

  /**
   * Reads the single sync state row, id 1. The result is empty until that row exists;
   * setLastRevision and setLastSyncedAt create it.
   */
  public fun lastRevision(): Query<Long> = Query(484_645_541, arrayOf("syncState"), driver, "Todo.sq", "lastRevision", """
  |SELECT lastRevision
  |FROM syncState
  |WHERE id = 1
  """.trimMargin()) { cursor ->
    cursor.getLong(0)!!
  }

  /**
   * The column may be NULL, and Query<T> needs T : Any, so the value is wrapped in the
   * LastSyncedAt row class instead of being returned bare.
   */
  public fun <T : Any> lastSyncedAt(mapper: (
    lastSyncedAt: Long?,
  ) -> T): Query<T> = Query(-1_732_304_617, arrayOf("syncState"), driver, "Todo.sq", "lastSyncedAt", """
  |SELECT lastSyncedAt
  |FROM syncState
  |WHERE id = 1
  """.trimMargin()) { cursor ->
    mapper(
      cursor.getLong(0)
    )
  }

  public fun lastSyncedAt(): Query<LastSyncedAt> = lastSyncedAt { lastSyncedAt ->
    LastSyncedAt(
      lastSyncedAt
    )
  }

  /**
   * Reads the single settings row, id 1; the result is empty until saveSettings has run once.
   */
  public fun <T : Any> selectSettings(mapper: (
    serverUrl: String,
    token: String,
  ) -> T): Query<T> = Query(1_278_199_379, arrayOf("settings"), driver, "Todo.sq", "selectSettings", """
  |SELECT serverUrl, token
  |FROM settings
  |WHERE id = 1
  """.trimMargin()) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!
    )
  }

  public fun selectSettings(): Query<SelectSettings> = selectSettings { serverUrl, token ->
    SelectSettings(
      serverUrl,
      token
    )
  }

  /**
   * Reads the single timer row, id 1; taskId is its only nullable column. The result is empty
   * before the first save and after clearTimerState.
   */
  public fun <T : Any> selectTimerState(mapper: (
    phase: String,
    taskId: String?,
    startedAt: Long,
    pausedAccumulated: Long,
    pausedAt: Long,
  ) -> T): Query<T> = Query(1_643_236_988, arrayOf("timerState"), driver, "Todo.sq", "selectTimerState", """
  |SELECT phase, taskId, startedAt, pausedAccumulated, pausedAt
  |FROM timerState
  |WHERE id = 1
  """.trimMargin()) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1),
      cursor.getLong(2)!!,
      cursor.getLong(3)!!,
      cursor.getLong(4)!!
    )
  }

  public fun selectTimerState(): Query<SelectTimerState> = selectTimerState { phase, taskId,
      startedAt, pausedAccumulated, pausedAt ->
    SelectTimerState(
      phase,
      taskId,
      startedAt,
      pausedAccumulated,
      pausedAt
    )
  }

  /**
   * Writes a whole task row. With INSERT OR REPLACE, a row that conflicts on a unique key is
   * removed and the new one inserted, so every column must be passed, not only the changed ones.
   * Null arguments are bound as SQL NULL.
   */
  public fun upsertTask(
    id: String,
    title: String,
    description: String?,
    projectId: String?,
    color: String?,
    placement: String,
    scheduledDate: String?,
    section: String,
    estimatedPomodoros: Long?,
    completedPomodoros: Long,
    recurrence: String?,
    recurrenceTemplateId: String?,
    status: String,
    completedDate: String?,
    createdAt: Long,
    updatedAt: Long,
    completedAt: Long?,
    deletedAt: Long?,
  ): QueryResult<Long> {
    // Runs the statement with 18 placeholders; its result is returned to the caller after the
    // notice below.
    val result = driver.execute(1_042_573_928, """
        |INSERT OR REPLACE INTO task(id, title, description, projectId, color, placement, scheduledDate, section, estimatedPomodoros, completedPomodoros, recurrence, recurrenceTemplateId, status, completedDate, createdAt, updatedAt, completedAt, deletedAt)
        |VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
        """.trimMargin(), 18) {
          // Bind indices are zero-based and follow the column list of the INSERT.
          bindString(0, id)
          bindString(1, title)
          bindString(2, description)
          bindString(3, projectId)
          bindString(4, color)
          bindString(5, placement)
          bindString(6, scheduledDate)
          bindString(7, section)
          bindLong(8, estimatedPomodoros)
          bindLong(9, completedPomodoros)
          bindString(10, recurrence)
          bindString(11, recurrenceTemplateId)
          bindString(12, status)
          bindString(13, completedDate)
          bindLong(14, createdAt)
          bindLong(15, updatedAt)
          bindLong(16, completedAt)
          bindLong(17, deletedAt)
        }
    // Runs after the write, so every Query listening on the task table, from inboxTasks to the
    // counts, re-runs.
    notifyQueries(1_042_573_928) { emit ->
      emit("task")
    }
    return result
  }

  /**
   * Replaces the whole checklist item row; completed is stored as a number, and
   * taskChecklistProgress counts it as done only when it is 1.
   */
  public fun upsertTaskChecklistItem(
    id: String,
    taskId: String,
    title: String,
    completed: Long,
    sortOrder: Long,
    updatedAt: Long,
    deletedAt: Long?,
  ): QueryResult<Long> {
    val result = driver.execute(2_144_562_257, """
        |INSERT OR REPLACE INTO taskChecklistItem(id, taskId, title, completed, sortOrder, updatedAt, deletedAt)
        |VALUES (?, ?, ?, ?, ?, ?, ?)
        """.trimMargin(), 7) {
          bindString(0, id)
          bindString(1, taskId)
          bindString(2, title)
          bindLong(3, completed)
          bindLong(4, sortOrder)
          bindLong(5, updatedAt)
          bindLong(6, deletedAt)
        }
    // Only taskChecklistItem is named, so task queries such as inboxTasks do not re-run when a
    // checklist changes.
    notifyQueries(2_144_562_257) { emit ->
      emit("taskChecklistItem")
    }
    return result
  }

  /**
   * Replaces the whole project row; a non-null deletedAt hides it from activeProjects and
   * allProjects, and a status other than ACTIVE hides it from activeProjects only.
   */
  public fun upsertProject(
    id: String,
    title: String,
    description: String?,
    color: String?,
    status: String,
    createdAt: Long,
    updatedAt: Long,
    deletedAt: Long?,
  ): QueryResult<Long> {
    val result = driver.execute(-655_571_114, """
        |INSERT OR REPLACE INTO project(id, title, description, color, status, createdAt, updatedAt, deletedAt)
        |VALUES (?, ?, ?, ?, ?, ?, ?, ?)
        """.trimMargin(), 8) {
          bindString(0, id)
          bindString(1, title)
          bindString(2, description)
          bindString(3, color)
          bindString(4, status)
          bindLong(5, createdAt)
          bindLong(6, updatedAt)
          bindLong(7, deletedAt)
        }
    notifyQueries(-655_571_114) { emit ->
      emit("project")
    }
    return result
  }

  /**
   * Replaces the order row for a date; the date is the value selectDayOrder looks the row up by.
   */
  public fun upsertDayOrder(
    date: String,
    taskIds: String,
    updatedAt: Long,
    deletedAt: Long?,
  ): QueryResult<Long> {
    val result = driver.execute(-227_671_947, """
        |INSERT OR REPLACE INTO dayOrder(date, taskIds, updatedAt, deletedAt)
        |VALUES (?, ?, ?, ?)
        """.trimMargin(), 4) {
          bindString(0, date)
          bindString(1, taskIds)
          bindLong(2, updatedAt)
          bindLong(3, deletedAt)
        }
    notifyQueries(-227_671_947) { emit ->
      emit("dayOrder")
    }
    return result
  }

  /**
   * Replaces the whole session row; completedDate is the value countSessionsOnDate counts by.
   */
  public fun upsertPomodoroSession(
    id: String,
    taskId: String,
    completedAt: Long,
    completedDate: String,
    deletedAt: Long?,
  ): QueryResult<Long> {
    val result = driver.execute(1_815_817_770, """
        |INSERT OR REPLACE INTO pomodoroSession(id, taskId, completedAt, completedDate, deletedAt)
        |VALUES (?, ?, ?, ?, ?)
        """.trimMargin(), 5) {
          bindString(0, id)
          bindString(1, taskId)
          bindLong(2, completedAt)
          bindString(3, completedDate)
          bindLong(4, deletedAt)
        }
    notifyQueries(1_815_817_770) { emit ->
      emit("pomodoroSession")
    }
    return result
  }

  /**
   * Replaces the whole habit row; a non-null archivedAt moves it from activeHabits to
   * archivedHabits, and a non-null deletedAt hides it from both.
   */
  public fun upsertHabit(
    id: String,
    title: String,
    description: String?,
    color: String?,
    sortOrder: Long,
    createdAt: Long,
    updatedAt: Long,
    archivedAt: Long?,
    deletedAt: Long?,
  ): QueryResult<Long> {
    val result = driver.execute(-2_051_045_135, """
        |INSERT OR REPLACE INTO habit(id, title, description, color, sortOrder, createdAt, updatedAt, archivedAt, deletedAt)
        |VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)
        """.trimMargin(), 9) {
          bindString(0, id)
          bindString(1, title)
          bindString(2, description)
          bindString(3, color)
          bindLong(4, sortOrder)
          bindLong(5, createdAt)
          bindLong(6, updatedAt)
          bindLong(7, archivedAt)
          bindLong(8, deletedAt)
        }
    notifyQueries(-2_051_045_135) { emit ->
      emit("habit")
    }
    return result
  }

  /**
   * Writes the record for one habit and date; completed must be exactly 1 for completedRecords and
   * completedRecordsForHabit to return it.
   */
  public fun upsertHabitRecord(
    habitId: String,
    date: String,
    completed: Long,
    updatedAt: Long,
    deletedAt: Long?,
  ): QueryResult<Long> {
    val result = driver.execute(-1_469_929_310, """
        |INSERT OR REPLACE INTO habitRecord(habitId, date, completed, updatedAt, deletedAt)
        |VALUES (?, ?, ?, ?, ?)
        """.trimMargin(), 5) {
          bindString(0, habitId)
          bindString(1, date)
          bindLong(2, completed)
          bindLong(3, updatedAt)
          bindLong(4, deletedAt)
        }
    notifyQueries(-1_469_929_310) { emit ->
      emit("habitRecord")
    }
    return result
  }

  /**
   * Replaces the whole cycle row; its status text decides whether activeCycle or cyclesHistory
   * lists it.
   */
  public fun upsertCycle(
    id: String,
    title: String,
    startDate: String,
    endDate: String,
    status: String,
    createdAt: Long,
    updatedAt: Long,
    deletedAt: Long?,
  ): QueryResult<Long> {
    val result = driver.execute(-2_054_946_717, """
        |INSERT OR REPLACE INTO cycle(id, title, startDate, endDate, status, createdAt, updatedAt, deletedAt)
        |VALUES (?, ?, ?, ?, ?, ?, ?, ?)
        """.trimMargin(), 8) {
          bindString(0, id)
          bindString(1, title)
          bindString(2, startDate)
          bindString(3, endDate)
          bindString(4, status)
          bindLong(5, createdAt)
          bindLong(6, updatedAt)
          bindLong(7, deletedAt)
        }
    notifyQueries(-2_054_946_717) { emit ->
      emit("cycle")
    }
    return result
  }

  /**
   * Replaces the whole goal row; cycleId is the value goalsForCycle and countGoalsForCycle select
   * by.
   */
  public fun upsertGoal(
    id: String,
    cycleId: String,
    title: String,
    description: String?,
    color: String?,
    createdAt: Long,
    updatedAt: Long,
    deletedAt: Long?,
  ): QueryResult<Long> {
    val result = driver.execute(1_042_199_542, """
        |INSERT OR REPLACE INTO goal(id, cycleId, title, description, color, createdAt, updatedAt, deletedAt)
        |VALUES (?, ?, ?, ?, ?, ?, ?, ?)
        """.trimMargin(), 8) {
          bindString(0, id)
          bindString(1, cycleId)
          bindString(2, title)
          bindString(3, description)
          bindString(4, color)
          bindLong(5, createdAt)
          bindLong(6, updatedAt)
          bindLong(7, deletedAt)
        }
    notifyQueries(1_042_199_542) { emit ->
      emit("goal")
    }
    return result
  }

  /**
   * Writes a goal checklist item; completed and completedAt are separate columns, written exactly
   * as given, with no link between them enforced here.
   */
  public fun upsertChecklistItem(
    id: String,
    goalId: String,
    title: String,
    completed: Long,
    completedAt: Long?,
    sortOrder: Long,
    updatedAt: Long,
    deletedAt: Long?,
  ): QueryResult<Long> {
    val result = driver.execute(-231_860_138, """
        |INSERT OR REPLACE INTO goalChecklistItem(id, goalId, title, completed, completedAt, sortOrder, updatedAt, deletedAt)
        |VALUES (?, ?, ?, ?, ?, ?, ?, ?)
        """.trimMargin(), 8) {
          bindString(0, id)
          bindString(1, goalId)
          bindString(2, title)
          bindLong(3, completed)
          bindLong(4, completedAt)
          bindLong(5, sortOrder)
          bindLong(6, updatedAt)
          bindLong(7, deletedAt)
        }
    notifyQueries(-231_860_138) { emit ->
      emit("goalChecklistItem")
    }
    return result
  }

  public fun upsertMetric(
    id: String,
    goalId: String,
    title: String,
    unit: String?,
    startValue: Double,
    currentValue: Double,
    targetValue: Double,
    updatedAt: Long,
    deletedAt: Long?,
  ): QueryResult<Long> {
    val result = driver.execute(989_494_739, """
        |INSERT OR REPLACE INTO goalMetric(id, goalId, title, unit, startValue, currentValue, targetValue, updatedAt, deletedAt)
        |VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)
        """.trimMargin(), 9) {
          bindString(0, id)
          bindString(1, goalId)
          bindString(2, title)
          bindString(3, unit)
          // Bound as doubles, matching the getDouble reads in metricsForGoal and selectMetric.
          bindDouble(4, startValue)
          bindDouble(5, currentValue)
          bindDouble(6, targetValue)
          bindLong(7, updatedAt)
          bindLong(8, deletedAt)
        }
    notifyQueries(989_494_739) { emit ->
      emit("goalMetric")
    }
    return result
  }

  /**
   * Replaces the whole report row; cycleId and weekNumber are the values reportForWeek matches on.
   */
  public fun upsertReport(
    id: String,
    cycleId: String,
    weekNumber: Long,
    summary: String?,
    createdAt: Long,
    updatedAt: Long,
    deletedAt: Long?,
  ): QueryResult<Long> {
    val result = driver.execute(1_132_518_743, """
        |INSERT OR REPLACE INTO weeklyReport(id, cycleId, weekNumber, summary, createdAt, updatedAt, deletedAt)
        |VALUES (?, ?, ?, ?, ?, ?, ?)
        """.trimMargin(), 7) {
          bindString(0, id)
          bindString(1, cycleId)
          bindLong(2, weekNumber)
          bindString(3, summary)
          bindLong(4, createdAt)
          bindLong(5, updatedAt)
          bindLong(6, deletedAt)
        }
    notifyQueries(1_132_518_743) { emit ->
      emit("weeklyReport")
    }
    return result
  }

  /**
   * Writes the value for one metric and week number.
   */
  public fun upsertSnapshot(
    metricId: String,
    weekNumber: Long,
    value_: Double,
    updatedAt: Long,
    deletedAt: Long?,
  ): QueryResult<Long> {
    val result = driver.execute(-1_859_264_217, """
        |INSERT OR REPLACE INTO metricSnapshot(metricId, weekNumber, value, updatedAt, deletedAt)
        |VALUES (?, ?, ?, ?, ?)
        """.trimMargin(), 5) {
          bindString(0, metricId)
          bindLong(1, weekNumber)
          bindDouble(2, value_)
          bindLong(3, updatedAt)
          bindLong(4, deletedAt)
        }
    notifyQueries(-1_859_264_217) { emit ->
      emit("metricSnapshot")
    }
    return result
  }

  /**
   * Removes every task row outright, tombstones included, rather than setting deletedAt; queries
   * on task re-run afterwards. The deleteAll calls below do the same for their own tables.
   */
  public fun deleteAllTasks(): QueryResult<Long> {
    val result = driver.execute(-1_374_148_020, "DELETE FROM task", 0)
    notifyQueries(-1_374_148_020) { emit ->
      emit("task")
    }
    return result
  }

  public fun deleteAllTaskChecklistItems(): QueryResult<Long> {
    val result = driver.execute(1_669_752_993, "DELETE FROM taskChecklistItem", 0)
    notifyQueries(1_669_752_993) { emit ->
      emit("taskChecklistItem")
    }
    return result
  }

  public fun deleteAllProjects(): QueryResult<Long> {
    val result = driver.execute(1_795_229_948, "DELETE FROM project", 0)
    notifyQueries(1_795_229_948) { emit ->
      emit("project")
    }
    return result
  }

  public fun deleteAllDayOrders(): QueryResult<Long> {
    val result = driver.execute(-6_697_633, "DELETE FROM dayOrder", 0)
    notifyQueries(-6_697_633) { emit ->
      emit("dayOrder")
    }
    return result
  }

  public fun deleteAllPomodoroSessions(): QueryResult<Long> {
    val result = driver.execute(-653_005_400, "DELETE FROM pomodoroSession", 0)
    notifyQueries(-653_005_400) { emit ->
      emit("pomodoroSession")
    }
    return result
  }

  public fun deleteAllHabits(): QueryResult<Long> {
    val result = driver.execute(7_026_305, "DELETE FROM habit", 0)
    notifyQueries(7_026_305) { emit ->
      emit("habit")
    }
    return result
  }

  public fun deleteAllHabitRecords(): QueryResult<Long> {
    val result = driver.execute(-587_093_584, "DELETE FROM habitRecord", 0)
    notifyQueries(-587_093_584) { emit ->
      emit("habitRecord")
    }
    return result
  }

  public fun deleteAllCycles(): QueryResult<Long> {
    val result = driver.execute(-113_922_737, "DELETE FROM cycle", 0)
    notifyQueries(-113_922_737) { emit ->
      emit("cycle")
    }
    return result
  }

  public fun deleteAllGoals(): QueryResult<Long> {
    val result = driver.execute(-1_385_753_986, "DELETE FROM goal", 0)
    notifyQueries(-1_385_753_986) { emit ->
      emit("goal")
    }
    return result
  }

  public fun deleteAllChecklistItems(): QueryResult<Long> {
    val result = driver.execute(-976_534_340, "DELETE FROM goalChecklistItem", 0)
    notifyQueries(-976_534_340) { emit ->
      emit("goalChecklistItem")
    }
    return result
  }

  public fun deleteAllMetrics(): QueryResult<Long> {
    val result = driver.execute(491_763_713, "DELETE FROM goalMetric", 0)
    notifyQueries(491_763_713) { emit ->
      emit("goalMetric")
    }
    return result
  }

  public fun deleteAllReports(): QueryResult<Long> {
    val result = driver.execute(630_540_541, "DELETE FROM weeklyReport", 0)
    notifyQueries(630_540_541) { emit ->
      emit("weeklyReport")
    }
    return result
  }

  public fun deleteAllSnapshots(): QueryResult<Long> {
    val result = driver.execute(953_549_549, "DELETE FROM metricSnapshot", 0)
    notifyQueries(953_549_549) { emit ->
      emit("metricSnapshot")
    }
    return result
  }

  /**
   * Empties the outbox table, dropping every pending change at once.
   */
  public fun clearOutbox(): QueryResult<Long> {
    val result = driver.execute(1_151_460_310, "DELETE FROM outbox", 0)
    notifyQueries(1_151_460_310) { emit ->
      emit("outbox")
    }
    return result
  }

  /**
   * Queues a payload for one entity record with its queue time. INSERT OR REPLACE means a row that
   * conflicts on a unique key of the outbox table is replaced rather than added beside it.
   */
  public fun enqueue(
    entity: String,
    recordId: String,
    payload: String,
    queuedAt: Long,
  ): QueryResult<Long> {
    val result = driver.execute(111_619_956, """
        |INSERT OR REPLACE INTO outbox(entity, recordId, payload, queuedAt)
        |VALUES (?, ?, ?, ?)
        """.trimMargin(), 4) {
          bindString(0, entity)
          bindString(1, recordId)
          bindString(2, payload)
          bindLong(3, queuedAt)
        }
    notifyQueries(111_619_956) { emit ->
      emit("outbox")
    }
    return result
  }

  /**
   * Deletes a queued row only while its payload still equals the one given. Example: payload P1 is
   * read and sent, then the row is rewritten to P2; deleting with P1 now matches nothing, so P2
   * stays queued.
   */
  public fun deleteOutboxIfUnchanged(
    entity: String,
    recordId: String,
    payload: String,
  ): QueryResult<Long> {
    val result = driver.execute(-860_253_086, """
        |DELETE FROM outbox
        |WHERE entity = ? AND recordId = ? AND payload = ?
        """.trimMargin(), 3) {
          bindString(0, entity)
          bindString(1, recordId)
          bindString(2, payload)
        }
    notifyQueries(-860_253_086) { emit ->
      emit("outbox")
    }
    return result
  }

  /**
   * Makes sure row 1 exists and then sets its column, both in one transaction, so the UPDATE
   * always finds a row. The listener notice is sent after the transaction block ends.
   */
  public fun setLastRevision(lastRevision: Long) {
    transaction {
      // INSERT OR IGNORE leaves an existing row 1 untouched and otherwise creates it with the
      // table's defaults for the other columns.
      driver.execute(-8_461_456, "INSERT OR IGNORE INTO syncState(id) VALUES (1)", 0)
      driver.execute(-8_461_455, """
          |UPDATE syncState
          |SET lastRevision = ?
          |WHERE id = 1
          """.trimMargin(), 1) {
            bindLong(0, lastRevision)
          }
    }
    // The notice names syncState, so queries such as lastRevision and lastSyncedAt re-run.
    notifyQueries(545_241_983) { emit ->
      emit("syncState")
    }
  }

  /**
   * Same two-step pattern as setLastRevision; passing null writes NULL into the column.
   */
  public fun setLastSyncedAt(lastSyncedAt: Long?) {
    transaction {
      driver.execute(-193_784_478, "INSERT OR IGNORE INTO syncState(id) VALUES (1)", 0)
      driver.execute(-193_784_477, """
          |UPDATE syncState
          |SET lastSyncedAt = ?
          |WHERE id = 1
          """.trimMargin(), 1) {
            bindLong(0, lastSyncedAt)
          }
    }
    notifyQueries(-1_671_708_175) { emit ->
      emit("syncState")
    }
  }

  /**
   * Always writes row id 1, so the table keeps one settings row that each call replaces.
   */
  public fun saveSettings(serverUrl: String, token: String): QueryResult<Long> {
    val result = driver.execute(-458_852_652, """
        |INSERT OR REPLACE INTO settings(id, serverUrl, token)
        |VALUES (1, ?, ?)
        """.trimMargin(), 2) {
          bindString(0, serverUrl)
          bindString(1, token)
        }
    notifyQueries(-458_852_652) { emit ->
      emit("settings")
    }
    return result
  }

  /**
   * Replaces the single timer row, id 1; taskId may be null.
   */
  public fun saveTimerState(
    phase: String,
    taskId: String?,
    startedAt: Long,
    pausedAccumulated: Long,
    pausedAt: Long,
  ): QueryResult<Long> {
    val result = driver.execute(-1_216_453_955, """
        |INSERT OR REPLACE INTO timerState(id, phase, taskId, startedAt, pausedAccumulated, pausedAt)
        |VALUES (1, ?, ?, ?, ?, ?)
        """.trimMargin(), 5) {
          bindString(0, phase)
          bindString(1, taskId)
          bindLong(2, startedAt)
          bindLong(3, pausedAccumulated)
          bindLong(4, pausedAt)
        }
    notifyQueries(-1_216_453_955) { emit ->
      emit("timerState")
    }
    return result
  }

  /**
   * Deletes every timer row, so selectTimerState returns nothing until the next save.
   */
  public fun clearTimerState(): QueryResult<Long> {
    val result = driver.execute(869_260_261, "DELETE FROM timerState", 0)
    notifyQueries(869_260_261) { emit ->
      emit("timerState")
    }
    return result
  }

  /**
   * Query for one id. It adds listeners on the driver under the table name task, and each execute
   * binds the id again, so the same object can be re-run after a notice.
   */
  private inner class SelectTaskQuery<out T : Any>(
    public val id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Registering under the table name is how a write's notifyQueries call that emits task reaches
     * this query.
     */
    override fun addListener(listener: Query.Listener) {
      driver.addListener("task", listener = listener)
    }

    /**
     * Removes under the same table name used in addListener, so the two calls undo each other.
     */
    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("task", listener = listener)
    }

    /**
     * The integer identifier lets the driver reuse a prepared statement for this fixed SQL text.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(98_555_829, """
        |SELECT task.id, task.title, task.description, task.projectId, task.color, task.placement, task.scheduledDate, task.section, task.estimatedPomodoros, task.completedPomodoros, task.recurrence, task.recurrenceTemplateId, task.status, task.completedDate, task.createdAt, task.updatedAt, task.completedAt, task.deletedAt
        |FROM task
        |WHERE id = ?
        """.trimMargin(), mapper, 1) {
      bindString(0, id)
    }

    override fun toString(): String = "Todo.sq:selectTask"
  }

  /**
   * A null date is bound as NULL, so the < test matches no row.
   */
  private inner class OverdueTasksQuery<out T : Any>(
    public val scheduledDate: String?,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("task", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("task", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1_681_139_938, """
        |SELECT task.id, task.title, task.description, task.projectId, task.color, task.placement, task.scheduledDate, task.section, task.estimatedPomodoros, task.completedPomodoros, task.recurrence, task.recurrenceTemplateId, task.status, task.completedDate, task.createdAt, task.updatedAt, task.completedAt, task.deletedAt
        |FROM task
        |WHERE placement = 'SCHEDULED' AND scheduledDate < ? AND status = 'ACTIVE' AND deletedAt IS NULL AND recurrence IS NULL
        |ORDER BY scheduledDate, createdAt
        """.trimMargin(), mapper, 1) {
      bindString(0, scheduledDate)
    }

    override fun toString(): String = "Todo.sq:overdueTasks"
  }

  /**
   * Binds the date the same way as OverdueTasksQuery; only the comparison operator differs.
   */
  private inner class PlanTasksQuery<out T : Any>(
    public val scheduledDate: String?,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("task", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("task", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(762_939_473, """
        |SELECT task.id, task.title, task.description, task.projectId, task.color, task.placement, task.scheduledDate, task.section, task.estimatedPomodoros, task.completedPomodoros, task.recurrence, task.recurrenceTemplateId, task.status, task.completedDate, task.createdAt, task.updatedAt, task.completedAt, task.deletedAt
        |FROM task
        |WHERE placement = 'SCHEDULED' AND scheduledDate > ? AND status = 'ACTIVE' AND deletedAt IS NULL AND recurrence IS NULL
        |ORDER BY scheduledDate, createdAt
        """.trimMargin(), mapper, 1) {
      bindString(0, scheduledDate)
    }

    override fun toString(): String = "Todo.sq:planTasks"
  }

  /**
   * The SQL text is built on each execute and differs between the null and non-null cases, which
   * is why the identifier passed is null: the driver is not asked to cache a statement for it.
   */
  private inner class ActiveTasksOnDateQuery<out T : Any>(
    public val scheduledDate: String?,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("task", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("task", listener = listener)
    }

    /**
     * Example: a null argument gives scheduledDate IS ? bound to NULL, matching rows with no date;
     * an argument X gives scheduledDate = ?, matching rows whose date is X.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(null, """
        |SELECT task.id, task.title, task.description, task.projectId, task.color, task.placement, task.scheduledDate, task.section, task.estimatedPomodoros, task.completedPomodoros, task.recurrence, task.recurrenceTemplateId, task.status, task.completedDate, task.createdAt, task.updatedAt, task.completedAt, task.deletedAt
        |FROM task
        |WHERE placement = 'SCHEDULED' AND scheduledDate ${ if (scheduledDate == null) "IS" else "=" } ? AND status = 'ACTIVE' AND deletedAt IS NULL AND recurrence IS NULL
        |ORDER BY createdAt
        """.trimMargin(), mapper, 1) {
      bindString(0, scheduledDate)
    }

    override fun toString(): String = "Todo.sq:activeTasksOnDate"
  }

  /**
   * Same IS/= switch on projectId, so projectTasks(null) lists tasks that belong to no project.
   */
  private inner class ProjectTasksQuery<out T : Any>(
    public val projectId: String?,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("task", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("task", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(null, """
        |SELECT task.id, task.title, task.description, task.projectId, task.color, task.placement, task.scheduledDate, task.section, task.estimatedPomodoros, task.completedPomodoros, task.recurrence, task.recurrenceTemplateId, task.status, task.completedDate, task.createdAt, task.updatedAt, task.completedAt, task.deletedAt
        |FROM task
        |WHERE projectId ${ if (projectId == null) "IS" else "=" } ? AND deletedAt IS NULL AND recurrence IS NULL
        |ORDER BY status, createdAt
        """.trimMargin(), mapper, 1) {
      bindString(0, projectId)
    }

    override fun toString(): String = "Todo.sq:projectTasks"
  }

  /**
   * Same IS/= switch on completedDate, with a null identifier for the same reason.
   */
  private inner class CompletedTasksOnDateQuery<out T : Any>(
    public val completedDate: String?,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("task", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("task", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(null, """
        |SELECT task.id, task.title, task.description, task.projectId, task.color, task.placement, task.scheduledDate, task.section, task.estimatedPomodoros, task.completedPomodoros, task.recurrence, task.recurrenceTemplateId, task.status, task.completedDate, task.createdAt, task.updatedAt, task.completedAt, task.deletedAt
        |FROM task
        |WHERE status = 'COMPLETED' AND completedDate ${ if (completedDate == null) "IS" else "=" } ? AND deletedAt IS NULL
        |ORDER BY completedAt
        """.trimMargin(), mapper, 1) {
      bindString(0, completedDate)
    }

    override fun toString(): String = "Todo.sq:completedTasksOnDate"
  }

  /**
   * Binds from and to, in that order, to the two placeholders; passing a from that sorts after to
   * gives an empty result.
   */
  private inner class CompletedTasksBetweenQuery<out T : Any>(
    public val from: String?,
    public val to: String?,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("task", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("task", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-447_483_151, """
        |SELECT task.id, task.title, task.description, task.projectId, task.color, task.placement, task.scheduledDate, task.section, task.estimatedPomodoros, task.completedPomodoros, task.recurrence, task.recurrenceTemplateId, task.status, task.completedDate, task.createdAt, task.updatedAt, task.completedAt, task.deletedAt
        |FROM task
        |WHERE status = 'COMPLETED' AND completedDate BETWEEN ? AND ? AND deletedAt IS NULL
        |ORDER BY completedDate, completedAt
        """.trimMargin(), mapper, 2) {
      bindString(0, from)
      bindString(1, to)
    }

    override fun toString(): String = "Todo.sq:completedTasksBetween"
  }

  /**
   * Binds limit and then offset as Longs; in SQLite a negative LIMIT means no upper bound.
   */
  private inner class CompletedTasksPagedQuery<out T : Any>(
    public val limit: Long,
    public val offset: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("task", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("task", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1_290_542_302, """
        |SELECT task.id, task.title, task.description, task.projectId, task.color, task.placement, task.scheduledDate, task.section, task.estimatedPomodoros, task.completedPomodoros, task.recurrence, task.recurrenceTemplateId, task.status, task.completedDate, task.createdAt, task.updatedAt, task.completedAt, task.deletedAt
        |FROM task
        |WHERE status = 'COMPLETED' AND deletedAt IS NULL
        |ORDER BY completedDate DESC, completedAt DESC
        |LIMIT ? OFFSET ?
        """.trimMargin(), mapper, 2) {
      bindLong(0, limit)
      bindLong(1, offset)
    }

    override fun toString(): String = "Todo.sq:completedTasksPaged"
  }

  /**
   * Its WHERE text is the same as in ActiveTasksOnDateQuery, so the count and the list agree.
   */
  private inner class CountActiveTasksOnDateQuery<out T : Any>(
    public val scheduledDate: String?,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("task", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("task", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(null, """
        |SELECT COUNT(*)
        |FROM task
        |WHERE placement = 'SCHEDULED' AND scheduledDate ${ if (scheduledDate == null) "IS" else "=" } ? AND status = 'ACTIVE' AND deletedAt IS NULL AND recurrence IS NULL
        """.trimMargin(), mapper, 1) {
      bindString(0, scheduledDate)
    }

    override fun toString(): String = "Todo.sq:countActiveTasksOnDate"
  }

  /**
   * Its WHERE text is the same as in OverdueTasksQuery, but without ORDER BY, since a count needs
   * no order.
   */
  private inner class CountOverdueTasksQuery<out T : Any>(
    public val scheduledDate: String?,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("task", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("task", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1_556_342_807, """
        |SELECT COUNT(*)
        |FROM task
        |WHERE placement = 'SCHEDULED' AND scheduledDate < ? AND status = 'ACTIVE' AND deletedAt IS NULL AND recurrence IS NULL
        """.trimMargin(), mapper, 1) {
      bindString(0, scheduledDate)
    }

    override fun toString(): String = "Todo.sq:countOverdueTasks"
  }

  /**
   * Same IS/= switch as CompletedTasksOnDateQuery.
   */
  private inner class CountCompletedTasksOnDateQuery<out T : Any>(
    public val completedDate: String?,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("task", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("task", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(null, """
        |SELECT COUNT(*)
        |FROM task
        |WHERE status = 'COMPLETED' AND completedDate ${ if (completedDate == null) "IS" else "=" } ? AND deletedAt IS NULL
        """.trimMargin(), mapper, 1) {
      bindString(0, completedDate)
    }

    override fun toString(): String = "Todo.sq:countCompletedTasksOnDate"
  }

  /**
   * IS/= switch on recurrenceTemplateId, with a null identifier because the SQL text varies.
   */
  private inner class ActiveInstancesOfTemplateQuery<out T : Any>(
    public val recurrenceTemplateId: String?,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("task", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("task", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(null, """
        |SELECT task.id, task.title, task.description, task.projectId, task.color, task.placement, task.scheduledDate, task.section, task.estimatedPomodoros, task.completedPomodoros, task.recurrence, task.recurrenceTemplateId, task.status, task.completedDate, task.createdAt, task.updatedAt, task.completedAt, task.deletedAt
        |FROM task
        |WHERE recurrenceTemplateId ${ if (recurrenceTemplateId == null) "IS" else "=" } ? AND status = 'ACTIVE' AND deletedAt IS NULL
        |ORDER BY createdAt
        """.trimMargin(), mapper, 1) {
      bindString(0, recurrenceTemplateId)
    }

    override fun toString(): String = "Todo.sq:activeInstancesOfTemplate"
  }

  /**
   * Listens on taskChecklistItem, not task, so editing a task alone does not re-run it.
   */
  private inner class ChecklistForTaskQuery<out T : Any>(
    public val taskId: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("taskChecklistItem", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("taskChecklistItem", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(590_913_916, """
        |SELECT taskChecklistItem.id, taskChecklistItem.taskId, taskChecklistItem.title, taskChecklistItem.completed, taskChecklistItem.sortOrder, taskChecklistItem.updatedAt, taskChecklistItem.deletedAt
        |FROM taskChecklistItem
        |WHERE taskId = ? AND deletedAt IS NULL
        |ORDER BY sortOrder
        """.trimMargin(), mapper, 1) {
      bindString(0, taskId)
    }

    override fun toString(): String = "Todo.sq:checklistForTask"
  }

  /**
   * Listens on the checklist table, so a re-run after any checklist write shows the item's latest
   * row.
   */
  private inner class SelectTaskChecklistItemQuery<out T : Any>(
    public val id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("taskChecklistItem", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("taskChecklistItem", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1_098_464_220, """
        |SELECT taskChecklistItem.id, taskChecklistItem.taskId, taskChecklistItem.title, taskChecklistItem.completed, taskChecklistItem.sortOrder, taskChecklistItem.updatedAt, taskChecklistItem.deletedAt
        |FROM taskChecklistItem
        |WHERE id = ?
        """.trimMargin(), mapper, 1) {
      bindString(0, id)
    }

    override fun toString(): String = "Todo.sq:selectTaskChecklistItem"
  }

  /**
   * Re-runs on any checklist write, so the maximum it reports stays current after inserts and soft
   * deletes.
   */
  private inner class MaxTaskChecklistSortOrderQuery<out T : Any>(
    public val taskId: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("taskChecklistItem", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("taskChecklistItem", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-935_607_137, """
        |SELECT COALESCE(MAX(sortOrder), -1)
        |FROM taskChecklistItem
        |WHERE taskId = ? AND deletedAt IS NULL
        """.trimMargin(), mapper, 1) {
      bindString(0, taskId)
    }

    override fun toString(): String = "Todo.sq:maxTaskChecklistSortOrder"
  }

  /**
   * Watches the project table only; task writes do not re-run it.
   */
  private inner class SelectProjectQuery<out T : Any>(
    public val id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("project", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("project", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-452_904_215, """
        |SELECT project.id, project.title, project.description, project.color, project.status, project.createdAt, project.updatedAt, project.deletedAt
        |FROM project
        |WHERE id = ?
        """.trimMargin(), mapper, 1) {
      bindString(0, id)
    }

    override fun toString(): String = "Todo.sq:selectProject"
  }

  /**
   * The date is a non-null String, so a plain = is enough here.
   */
  private inner class SelectDayOrderQuery<out T : Any>(
    public val date: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("dayOrder", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("dayOrder", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1_760_034_626, """
        |SELECT dayOrder.date, dayOrder.taskIds, dayOrder.updatedAt, dayOrder.deletedAt
        |FROM dayOrder
        |WHERE date = ? AND deletedAt IS NULL
        """.trimMargin(), mapper, 1) {
      bindString(0, date)
    }

    override fun toString(): String = "Todo.sq:selectDayOrder"
  }

  /**
   * Re-runs on every pomodoroSession write, whichever task it concerns.
   */
  private inner class SessionsForTaskQuery<out T : Any>(
    public val taskId: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("pomodoroSession", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("pomodoroSession", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1_424_593_923, """
        |SELECT pomodoroSession.id, pomodoroSession.taskId, pomodoroSession.completedAt, pomodoroSession.completedDate, pomodoroSession.deletedAt
        |FROM pomodoroSession
        |WHERE taskId = ? AND deletedAt IS NULL
        |ORDER BY completedAt
        """.trimMargin(), mapper, 1) {
      bindString(0, taskId)
    }

    override fun toString(): String = "Todo.sq:sessionsForTask"
  }

  /**
   * The date is non-null, so the SQL text is fixed and the identifier can be cached.
   */
  private inner class CountSessionsOnDateQuery<out T : Any>(
    public val completedDate: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("pomodoroSession", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("pomodoroSession", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1_316_621_435, """
        |SELECT COUNT(*)
        |FROM pomodoroSession
        |WHERE completedDate = ? AND deletedAt IS NULL
        """.trimMargin(), mapper, 1) {
      bindString(0, completedDate)
    }

    override fun toString(): String = "Todo.sq:countSessionsOnDate"
  }

  /**
   * Watches the habit table only; record writes do not re-run it.
   */
  private inner class SelectHabitQuery<out T : Any>(
    public val id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("habit", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("habit", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1_250_835_132, """
        |SELECT habit.id, habit.title, habit.description, habit.color, habit.sortOrder, habit.createdAt, habit.updatedAt, habit.archivedAt, habit.deletedAt
        |FROM habit
        |WHERE id = ?
        """.trimMargin(), mapper, 1) {
      bindString(0, id)
    }

    override fun toString(): String = "Todo.sq:selectHabit"
  }

  /**
   * Watches habitRecord, so marking any habit done re-runs it.
   */
  private inner class CompletedRecordsForHabitQuery<out T : Any>(
    public val habitId: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("habitRecord", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("habitRecord", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-367_574_826, """
        |SELECT habitRecord.habitId, habitRecord.date, habitRecord.completed, habitRecord.updatedAt, habitRecord.deletedAt
        |FROM habitRecord
        |WHERE habitId = ? AND completed = 1 AND deletedAt IS NULL
        |ORDER BY date
        """.trimMargin(), mapper, 1) {
      bindString(0, habitId)
    }

    override fun toString(): String = "Todo.sq:completedRecordsForHabit"
  }

  /**
   * Binds habitId and then date to the two placeholders, in that order.
   */
  private inner class SelectHabitRecordQuery<out T : Any>(
    public val habitId: String,
    public val date: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("habitRecord", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("habitRecord", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-417_523_019, """
        |SELECT habitRecord.habitId, habitRecord.date, habitRecord.completed, habitRecord.updatedAt, habitRecord.deletedAt
        |FROM habitRecord
        |WHERE habitId = ? AND date = ?
        """.trimMargin(), mapper, 2) {
      bindString(0, habitId)
      bindString(1, date)
    }

    override fun toString(): String = "Todo.sq:selectHabitRecord"
  }

  /**
   * Watches the cycle table only.
   */
  private inner class SelectCycleQuery<out T : Any>(
    public val id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("cycle", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("cycle", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1_254_736_714, """
        |SELECT cycle.id, cycle.title, cycle.startDate, cycle.endDate, cycle.status, cycle.createdAt, cycle.updatedAt, cycle.deletedAt
        |FROM cycle
        |WHERE id = ?
        """.trimMargin(), mapper, 1) {
      bindString(0, id)
    }

    override fun toString(): String = "Todo.sq:selectCycle"
  }

  /**
   * Re-runs on any goal write, whichever cycle it belongs to.
   */
  private inner class GoalsForCycleQuery<out T : Any>(
    public val cycleId: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("goal", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("goal", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1_263_049_193, """
        |SELECT goal.id, goal.cycleId, goal.title, goal.description, goal.color, goal.createdAt, goal.updatedAt, goal.deletedAt
        |FROM goal
        |WHERE cycleId = ? AND deletedAt IS NULL
        |ORDER BY createdAt
        """.trimMargin(), mapper, 1) {
      bindString(0, cycleId)
    }

    override fun toString(): String = "Todo.sq:goalsForCycle"
  }

  /**
   * Same WHERE text as GoalsForCycleQuery, so the count matches the list.
   */
  private inner class CountGoalsForCycleQuery<out T : Any>(
    public val cycleId: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("goal", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("goal", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-314_668_094, """
        |SELECT COUNT(*)
        |FROM goal
        |WHERE cycleId = ? AND deletedAt IS NULL
        """.trimMargin(), mapper, 1) {
      bindString(0, cycleId)
    }

    override fun toString(): String = "Todo.sq:countGoalsForCycle"
  }

  /**
   * Watches the goal table only.
   */
  private inner class SelectGoalQuery<out T : Any>(
    public val id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("goal", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("goal", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(98_181_443, """
        |SELECT goal.id, goal.cycleId, goal.title, goal.description, goal.color, goal.createdAt, goal.updatedAt, goal.deletedAt
        |FROM goal
        |WHERE id = ?
        """.trimMargin(), mapper, 1) {
      bindString(0, id)
    }

    override fun toString(): String = "Todo.sq:selectGoal"
  }

  /**
   * Watches goalChecklistItem, the goal checklist table, separate from the task checklist table.
   */
  private inner class ChecklistForGoalQuery<out T : Any>(
    public val goalId: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("goalChecklistItem", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("goalChecklistItem", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(590_539_530, """
        |SELECT goalChecklistItem.id, goalChecklistItem.goalId, goalChecklistItem.title, goalChecklistItem.completed, goalChecklistItem.completedAt, goalChecklistItem.sortOrder, goalChecklistItem.updatedAt, goalChecklistItem.deletedAt
        |FROM goalChecklistItem
        |WHERE goalId = ? AND deletedAt IS NULL
        |ORDER BY sortOrder
        """.trimMargin(), mapper, 1) {
      bindString(0, goalId)
    }

    override fun toString(): String = "Todo.sq:checklistForGoal"
  }

  /**
   * Watches goalChecklistItem, so any goal checklist write re-runs it.
   */
  private inner class SelectChecklistItemQuery<out T : Any>(
    public val id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("goalChecklistItem", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("goalChecklistItem", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1_813_270_953, """
        |SELECT goalChecklistItem.id, goalChecklistItem.goalId, goalChecklistItem.title, goalChecklistItem.completed, goalChecklistItem.completedAt, goalChecklistItem.sortOrder, goalChecklistItem.updatedAt, goalChecklistItem.deletedAt
        |FROM goalChecklistItem
        |WHERE id = ?
        """.trimMargin(), mapper, 1) {
      bindString(0, id)
    }

    override fun toString(): String = "Todo.sq:selectChecklistItem"
  }

  /**
   * Watches goalChecklistItem, so the maximum stays current after inserts and soft deletes.
   */
  private inner class MaxChecklistSortOrderQuery<out T : Any>(
    public val goalId: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("goalChecklistItem", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("goalChecklistItem", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(283_918_906, """
        |SELECT COALESCE(MAX(sortOrder), -1)
        |FROM goalChecklistItem
        |WHERE goalId = ? AND deletedAt IS NULL
        """.trimMargin(), mapper, 1) {
      bindString(0, goalId)
    }

    override fun toString(): String = "Todo.sq:maxChecklistSortOrder"
  }

  /**
   * Watches goalMetric; snapshot writes do not re-run it.
   */
  private inner class MetricsForGoalQuery<out T : Any>(
    public val goalId: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("goalMetric", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("goalMetric", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(988_096_077, """
        |SELECT goalMetric.id, goalMetric.goalId, goalMetric.title, goalMetric.unit, goalMetric.startValue, goalMetric.currentValue, goalMetric.targetValue, goalMetric.updatedAt, goalMetric.deletedAt
        |FROM goalMetric
        |WHERE goalId = ? AND deletedAt IS NULL
        |ORDER BY title
        """.trimMargin(), mapper, 1) {
      bindString(0, goalId)
    }

    override fun toString(): String = "Todo.sq:metricsForGoal"
  }

  /**
   * Watches goalMetric only.
   */
  private inner class SelectMetricQuery<out T : Any>(
    public val id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("goalMetric", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("goalMetric", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(26_201_056, """
        |SELECT goalMetric.id, goalMetric.goalId, goalMetric.title, goalMetric.unit, goalMetric.startValue, goalMetric.currentValue, goalMetric.targetValue, goalMetric.updatedAt, goalMetric.deletedAt
        |FROM goalMetric
        |WHERE id = ?
        """.trimMargin(), mapper, 1) {
      bindString(0, id)
    }

    override fun toString(): String = "Todo.sq:selectMetric"
  }

  /**
   * Watches weeklyReport, so any report write re-runs it.
   */
  private inner class ReportsForCycleQuery<out T : Any>(
    public val cycleId: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("weeklyReport", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("weeklyReport", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-2_036_421_144, """
        |SELECT weeklyReport.id, weeklyReport.cycleId, weeklyReport.weekNumber, weeklyReport.summary, weeklyReport.createdAt, weeklyReport.updatedAt, weeklyReport.deletedAt
        |FROM weeklyReport
        |WHERE cycleId = ? AND deletedAt IS NULL
        |ORDER BY weekNumber
        """.trimMargin(), mapper, 1) {
      bindString(0, cycleId)
    }

    override fun toString(): String = "Todo.sq:reportsForCycle"
  }

  /**
   * Binds cycleId as a String and weekNumber as a Long, in that order.
   */
  private inner class ReportForWeekQuery<out T : Any>(
    public val cycleId: String,
    public val weekNumber: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("weeklyReport", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("weeklyReport", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1_861_661_941, """
        |SELECT weeklyReport.id, weeklyReport.cycleId, weeklyReport.weekNumber, weeklyReport.summary, weeklyReport.createdAt, weeklyReport.updatedAt, weeklyReport.deletedAt
        |FROM weeklyReport
        |WHERE cycleId = ? AND weekNumber = ? AND deletedAt IS NULL
        """.trimMargin(), mapper, 2) {
      bindString(0, cycleId)
      bindLong(1, weekNumber)
    }

    override fun toString(): String = "Todo.sq:reportForWeek"
  }

  /**
   * Watches weeklyReport only.
   */
  private inner class SelectReportQuery<out T : Any>(
    public val id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("weeklyReport", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("weeklyReport", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(169_225_060, """
        |SELECT weeklyReport.id, weeklyReport.cycleId, weeklyReport.weekNumber, weeklyReport.summary, weeklyReport.createdAt, weeklyReport.updatedAt, weeklyReport.deletedAt
        |FROM weeklyReport
        |WHERE id = ?
        """.trimMargin(), mapper, 1) {
      bindString(0, id)
    }

    override fun toString(): String = "Todo.sq:selectReport"
  }

  /**
   * Watches metricSnapshot, so any snapshot write re-runs it.
   */
  private inner class SnapshotsForMetricQuery<out T : Any>(
    public val metricId: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("metricSnapshot", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("metricSnapshot", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-2_038_769_538, """
        |SELECT metricSnapshot.metricId, metricSnapshot.weekNumber, metricSnapshot.value, metricSnapshot.updatedAt, metricSnapshot.deletedAt
        |FROM metricSnapshot
        |WHERE metricId = ? AND deletedAt IS NULL
        |ORDER BY weekNumber
        """.trimMargin(), mapper, 1) {
      bindString(0, metricId)
    }

    override fun toString(): String = "Todo.sq:snapshotsForMetric"
  }

  /**
   * Binds metricId and then weekNumber, the two values that address a snapshot.
   */
  private inner class SelectSnapshotQuery<out T : Any>(
    public val metricId: String,
    public val weekNumber: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("metricSnapshot", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("metricSnapshot", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(128_442_356, """
        |SELECT metricSnapshot.metricId, metricSnapshot.weekNumber, metricSnapshot.value, metricSnapshot.updatedAt, metricSnapshot.deletedAt
        |FROM metricSnapshot
        |WHERE metricId = ? AND weekNumber = ?
        """.trimMargin(), mapper, 2) {
      bindString(0, metricId)
      bindLong(1, weekNumber)
    }

    override fun toString(): String = "Todo.sq:selectSnapshot"
  }
}

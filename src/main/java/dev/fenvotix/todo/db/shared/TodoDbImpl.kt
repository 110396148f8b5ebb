package dev.fenvotix.todo.db.shared

import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.AfterVersion
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema
import dev.fenvotix.todo.db.TodoDb
import dev.fenvotix.todo.db.TodoQueries
import kotlin.reflect.KClass

/**
 * Returns the single shared Schema object, so every caller sees the same version, create and
 * migrate logic.
 */
internal val KClass<TodoDb>.schema: SqlSchema<QueryResult.Value<Unit>>
  get() = TodoDbImpl.Schema

internal fun KClass<TodoDb>.newInstance(driver: SqlDriver): TodoDb = TodoDbImpl(driver)

internal class TodoDbImpl(
    driver: SqlDriver,
) : TransacterImpl(driver), TodoDb {
  // Built once per database object and tied to the constructor's driver for its whole life.
  public override val todoQueries: TodoQueries = TodoQueries(driver)

  public object Schema : SqlSchema<QueryResult.Value<Unit>> {
    // A database built by create() is already at this version, and migrateInternal's last step
    // lands on it. Raising the number needs a matching new step there, or an upgraded database
    // would differ from a fresh one.
    public override val version: Long
      get() = 5

    // Tables are created before indexes because each CREATE INDEX needs its table to exist. Every
    // execute passes a null identifier and zero bound parameters, so no statement is cached for
    // reuse.
    public override fun create(driver: SqlDriver): QueryResult.Value<Unit> = run {
      // CHECK (id = 1) allows at most one row, and lastRevision reads 0 until something writes it.
      driver.execute(null, """
          |CREATE TABLE syncState (
          |    id INTEGER NOT NULL PRIMARY KEY CHECK (id = 1),
          |    lastRevision INTEGER NOT NULL DEFAULT 0,
          |    lastSyncedAt INTEGER
          |)
          """.trimMargin(), 0)
      // The composite key allows at most one queued row per record of a given entity.
      driver.execute(null, """
          |CREATE TABLE outbox (
          |    entity TEXT NOT NULL,
          |    recordId TEXT NOT NULL,
          |    payload TEXT NOT NULL,
          |    queuedAt INTEGER NOT NULL,
          |    PRIMARY KEY (entity, recordId)
          |)
          """.trimMargin(), 0)
      // Single-row table like syncState, and serverUrl and token must both be present whenever the
      // row exists.
      driver.execute(null, """
          |CREATE TABLE settings (
          |    id INTEGER NOT NULL PRIMARY KEY CHECK (id = 1),
          |    serverUrl TEXT NOT NULL,
          |    token TEXT NOT NULL
          |)
          """.trimMargin(), 0)
      // Same columns in the same order as the table rebuilt by the version-5 migration step, so a
      // fresh database and an upgraded one have identical task layouts.
      driver.execute(null, """
          |CREATE TABLE task (
          |    id TEXT NOT NULL PRIMARY KEY,
          |    title TEXT NOT NULL,
          |    description TEXT,
          |    projectId TEXT,
          |    color TEXT,
          |    placement TEXT NOT NULL,          -- INBOX | SCHEDULED | SOMEDAY
          |    scheduledDate TEXT,               -- YYYY-MM-DD, NOT NULL ⇔ placement=SCHEDULED
          |    section TEXT NOT NULL DEFAULT 'DAY', -- URGENT | DAY | EVENING — секция списка дня (F10)
          |    estimatedPomodoros INTEGER,       -- 1|2|3|5|8|13, этап 2
          |    completedPomodoros INTEGER NOT NULL DEFAULT 0,
          |    recurrence TEXT,                  -- этап 7
          |    recurrenceTemplateId TEXT,        -- этап 7
          |    status TEXT NOT NULL,             -- ACTIVE | COMPLETED
          |    completedDate TEXT,               -- YYYY-MM-DD дня выполнения (для Архива §17), локальная денормализация
          |    createdAt INTEGER NOT NULL,
          |    updatedAt INTEGER NOT NULL,
          |    completedAt INTEGER,
          |    deletedAt INTEGER
          |)
          """.trimMargin(), 0)
      // Matches the table added by the step from version 1 to 2.
      driver.execute(null, """
          |CREATE TABLE taskChecklistItem (
          |    id TEXT NOT NULL PRIMARY KEY,
          |    taskId TEXT NOT NULL,
          |    title TEXT NOT NULL,
          |    completed INTEGER NOT NULL,       -- 0/1
          |    sortOrder INTEGER NOT NULL,
          |    updatedAt INTEGER NOT NULL,
          |    deletedAt INTEGER
          |)
          """.trimMargin(), 0)
      driver.execute(null, """
          |CREATE TABLE project (
          |    id TEXT NOT NULL PRIMARY KEY,
          |    title TEXT NOT NULL,
          |    description TEXT,
          |    color TEXT,
          |    status TEXT NOT NULL,             -- ACTIVE | ARCHIVED
          |    createdAt INTEGER NOT NULL,
          |    updatedAt INTEGER NOT NULL,
          |    deletedAt INTEGER
          |)
          """.trimMargin(), 0)
      // Keyed by date, so each day holds one row whose taskIds column carries the whole ordering
      // as a single text value.
      driver.execute(null, """
          |CREATE TABLE dayOrder (
          |    date TEXT NOT NULL PRIMARY KEY,
          |    taskIds TEXT NOT NULL,
          |    updatedAt INTEGER NOT NULL,
          |    deletedAt INTEGER
          |)
          """.trimMargin(), 0)
      driver.execute(null, """
          |CREATE TABLE pomodoroSession (
          |    id TEXT NOT NULL PRIMARY KEY,
          |    taskId TEXT NOT NULL,
          |    completedAt INTEGER NOT NULL,
          |    completedDate TEXT NOT NULL,      -- YYYY-MM-DD дня завершения
          |    deletedAt INTEGER
          |)
          """.trimMargin(), 0)
      driver.execute(null, """
          |CREATE TABLE habit (
          |    id TEXT NOT NULL PRIMARY KEY,
          |    title TEXT NOT NULL,
          |    description TEXT,
          |    color TEXT,
          |    sortOrder INTEGER NOT NULL,
          |    createdAt INTEGER NOT NULL,
          |    updatedAt INTEGER NOT NULL,
          |    archivedAt INTEGER,               -- NOT NULL ⇔ в архиве (§24), записи сохраняются
          |    deletedAt INTEGER
          |)
          """.trimMargin(), 0)
      // Keyed by habit and date, so a habit has at most one record per day.
      driver.execute(null, """
          |CREATE TABLE habitRecord (
          |    habitId TEXT NOT NULL,
          |    date TEXT NOT NULL,               -- YYYY-MM-DD
          |    completed INTEGER NOT NULL,       -- 0/1
          |    updatedAt INTEGER NOT NULL,
          |    deletedAt INTEGER,
          |    PRIMARY KEY (habitId, date)
          |)
          """.trimMargin(), 0)
      driver.execute(null, """
          |CREATE TABLE cycle (
          |    id TEXT NOT NULL PRIMARY KEY,
          |    title TEXT NOT NULL,
          |    startDate TEXT NOT NULL,          -- YYYY-MM-DD, всегда понедельник
          |    endDate TEXT NOT NULL,            -- YYYY-MM-DD, вычислен
          |    status TEXT NOT NULL,             -- ACTIVE | COMPLETED | CANCELED
          |    createdAt INTEGER NOT NULL,
          |    updatedAt INTEGER NOT NULL,
          |    deletedAt INTEGER
          |)
          """.trimMargin(), 0)
      driver.execute(null, """
          |CREATE TABLE goal (
          |    id TEXT NOT NULL PRIMARY KEY,
          |    cycleId TEXT NOT NULL,
          |    title TEXT NOT NULL,
          |    description TEXT,
          |    color TEXT,
          |    createdAt INTEGER NOT NULL,
          |    updatedAt INTEGER NOT NULL,
          |    deletedAt INTEGER
          |)
          """.trimMargin(), 0)
      driver.execute(null, """
          |CREATE TABLE goalChecklistItem (
          |    id TEXT NOT NULL PRIMARY KEY,
          |    goalId TEXT NOT NULL,
          |    title TEXT NOT NULL,
          |    completed INTEGER NOT NULL,       -- 0/1
          |    completedAt INTEGER,              -- millis отметки; null если не выполнен
          |    sortOrder INTEGER NOT NULL,
          |    updatedAt INTEGER NOT NULL,
          |    deletedAt INTEGER
          |)
          """.trimMargin(), 0)
      driver.execute(null, """
          |CREATE TABLE goalMetric (
          |    id TEXT NOT NULL PRIMARY KEY,
          |    goalId TEXT NOT NULL,
          |    title TEXT NOT NULL,
          |    unit TEXT,
          |    startValue REAL NOT NULL,
          |    currentValue REAL NOT NULL,
          |    targetValue REAL NOT NULL,
          |    updatedAt INTEGER NOT NULL,
          |    deletedAt INTEGER
          |)
          """.trimMargin(), 0)
      driver.execute(null, """
          |CREATE TABLE weeklyReport (
          |    id TEXT NOT NULL PRIMARY KEY,
          |    cycleId TEXT NOT NULL,
          |    weekNumber INTEGER NOT NULL,
          |    summary TEXT,
          |    createdAt INTEGER NOT NULL,
          |    updatedAt INTEGER NOT NULL,
          |    deletedAt INTEGER
          |)
          """.trimMargin(), 0)
      // Keyed by metric and week, so each metric keeps at most one snapshot per week.
      driver.execute(null, """
          |CREATE TABLE metricSnapshot (
          |    metricId TEXT NOT NULL,
          |    weekNumber INTEGER NOT NULL,
          |    value REAL NOT NULL,
          |    updatedAt INTEGER NOT NULL,
          |    deletedAt INTEGER,
          |    PRIMARY KEY (metricId, weekNumber)
          |)
          """.trimMargin(), 0)
      // Single row; startedAt, pausedAccumulated and pausedAt are all NOT NULL, so any stored
      // phase must carry numbers for all three, even when not paused.
      driver.execute(null, """
          |CREATE TABLE timerState (
          |    id INTEGER NOT NULL PRIMARY KEY CHECK (id = 1),
          |    phase TEXT NOT NULL,              -- WORKING | PAUSED | BREAK_SUGGESTED | BREAK (IDLE = отсутствие строки)
          |    taskId TEXT,
          |    startedAt INTEGER NOT NULL,
          |    pausedAccumulated INTEGER NOT NULL,
          |    pausedAt INTEGER NOT NULL
          |)
          """.trimMargin(), 0)
      // Index names here must match those the version-5 migration step recreates, or fresh and
      // upgraded databases would diverge.
      driver.execute(null, "CREATE INDEX task_placement ON task(placement)", 0)
      driver.execute(null, "CREATE INDEX task_scheduled ON task(scheduledDate)", 0)
      driver.execute(null, "CREATE INDEX task_project ON task(projectId)", 0)
      driver.execute(null, "CREATE INDEX task_status ON task(status)", 0)
      driver.execute(null, "CREATE INDEX task_completedDate ON task(completedDate)", 0)
      driver.execute(null, "CREATE INDEX taskChecklist_task ON taskChecklistItem(taskId)", 0)
      driver.execute(null, "CREATE INDEX pomodoroSession_task ON pomodoroSession(taskId)", 0)
      driver.execute(null, "CREATE INDEX pomodoroSession_date ON pomodoroSession(completedDate)", 0)
      driver.execute(null, "CREATE INDEX habit_sort ON habit(sortOrder)", 0)
      driver.execute(null, "CREATE INDEX habitRecord_habit ON habitRecord(habitId)", 0)
      driver.execute(null, "CREATE INDEX habitRecord_date ON habitRecord(date)", 0)
      driver.execute(null, "CREATE INDEX cycle_status ON cycle(status)", 0)
      driver.execute(null, "CREATE INDEX goal_cycle ON goal(cycleId)", 0)
      driver.execute(null, "CREATE INDEX checklist_goal ON goalChecklistItem(goalId)", 0)
      driver.execute(null, "CREATE INDEX metric_goal ON goalMetric(goalId)", 0)
      driver.execute(null, "CREATE INDEX report_cycle ON weeklyReport(cycleId)", 0)
      driver.execute(null, "CREATE INDEX snapshot_metric ON metricSnapshot(metricId)", 0)
      // The driver runs these statements synchronously, so the finished Unit value is returned
      // directly.
      QueryResult.Unit
    }

    // Each block covers one step k to k+1 and runs when oldVersion <= k < newVersion, in source
    // order. For example, old 2 and new 5 skips the first block and runs the steps to 3, 4 and 5
    // in turn.
    private fun migrateInternal(
      driver: SqlDriver,
      oldVersion: Long,
      newVersion: Long,
    ): QueryResult.Value<Unit> {
      // Step from 1 to 2: adds the checklist table and its index.
      if (oldVersion <= 1 && newVersion > 1) {
        driver.execute(null, """
          |CREATE TABLE taskChecklistItem (
          |    id TEXT NOT NULL PRIMARY KEY,
          |    taskId TEXT NOT NULL,
          |    title TEXT NOT NULL,
          |    completed INTEGER NOT NULL,
          |    sortOrder INTEGER NOT NULL,
          |    updatedAt INTEGER NOT NULL,
          |    deletedAt INTEGER
          |)
          """.trimMargin(), 0)
        driver.execute(null, "CREATE INDEX taskChecklist_task ON taskChecklistItem(taskId)", 0)
      }
      // Step from 2 to 3: existing syncState rows get NULL for the new column.
      if (oldVersion <= 2 && newVersion > 2) {
        driver.execute(null, "ALTER TABLE syncState ADD COLUMN lastSyncedAt INTEGER", 0)
      }
      if (oldVersion <= 3 && newVersion > 3) {
        // SQLite only adds a NOT NULL column when it has a non-null default, so existing rows read
        // 0 here. The next step replaces this column.
        driver.execute(null, "ALTER TABLE task ADD COLUMN evening INTEGER NOT NULL DEFAULT 0", 0)
      }
      // Step from 4 to 5: rebuilds task to swap the evening flag for section. The rename, create,
      // copy and drop must run in this order, or the new table's name would clash or rows would be
      // lost.
      if (oldVersion <= 4 && newVersion > 4) {
        // Renaming first frees the name task for the new table, and the old rows stay readable as
        // task_old for the copy.
        driver.execute(null, "ALTER TABLE task RENAME TO task_old", 0)
        driver.execute(null, """
          |CREATE TABLE task (
          |    id TEXT NOT NULL PRIMARY KEY,
          |    title TEXT NOT NULL,
          |    description TEXT,
          |    projectId TEXT,
          |    color TEXT,
          |    placement TEXT NOT NULL,
          |    scheduledDate TEXT,
          |    section TEXT NOT NULL DEFAULT 'DAY',
          |    estimatedPomodoros INTEGER,
          |    completedPomodoros INTEGER NOT NULL DEFAULT 0,
          |    recurrence TEXT,
          |    recurrenceTemplateId TEXT,
          |    status TEXT NOT NULL,
          |    completedDate TEXT,
          |    createdAt INTEGER NOT NULL,
          |    updatedAt INTEGER NOT NULL,
          |    completedAt INTEGER,
          |    deletedAt INTEGER
          |)
          """.trimMargin(), 0)
        // Copies every row and maps evening 1 to 'EVENING' and any other value to 'DAY'. For
        // example, a row with evening = 0 lands with section 'DAY'. This copy never produces
        // 'URGENT'.
        driver.execute(null, """
          |INSERT INTO task (
          |    id, title, description, projectId, color, placement, scheduledDate, section,
          |    estimatedPomodoros, completedPomodoros, recurrence, recurrenceTemplateId,
          |    status, completedDate, createdAt, updatedAt, completedAt, deletedAt
          |)
          |SELECT
          |    id, title, description, projectId, color, placement, scheduledDate,
          |    CASE evening WHEN 1 THEN 'EVENING' ELSE 'DAY' END,
          |    estimatedPomodoros, completedPomodoros, recurrence, recurrenceTemplateId,
          |    status, completedDate, createdAt, updatedAt, completedAt, deletedAt
          |FROM task_old
          """.trimMargin(), 0)
        // The task indexes moved with the renamed table and are dropped with it here, so they are
        // recreated below under their original names.
        driver.execute(null, "DROP TABLE task_old", 0)
        driver.execute(null, "CREATE INDEX task_placement ON task(placement)", 0)
        driver.execute(null, "CREATE INDEX task_scheduled ON task(scheduledDate)", 0)
        driver.execute(null, "CREATE INDEX task_project ON task(projectId)", 0)
        driver.execute(null, "CREATE INDEX task_status ON task(status)", 0)
        driver.execute(null, "CREATE INDEX task_completedDate ON task(completedDate)", 0)
      }
      // Runs even when no block applied, for example when oldVersion already equals newVersion.
      return QueryResult.Unit
    }

    // Runs the steps in segments around each callback. For example, old 2, new 5 and callbacks at
    // 1, 3 and 4: 1 is filtered out, steps 2 to 4 run, then callback 3. Step 4 to 5 runs, then
    // callback 4, and no final call is needed.
    public override fun migrate(
      driver: SqlDriver,
      oldVersion: Long,
      newVersion: Long,
      vararg callbacks: AfterVersion,
    ): QueryResult.Value<Unit> {
      // Holds the version the database has reached so far, so each segment starts where the last
      // one stopped.
      var lastVersion = oldVersion
      // Keeps only the callbacks whose boundary falls inside the upgrade span, sorted ascending so
      // the segments move forward without overlap. A second callback with the same afterVersion
      // finds nothing left to migrate and only runs its block.
      callbacks
          .filter { oldVersion <= it.afterVersion && it.afterVersion < newVersion }
          .sortedBy { it.afterVersion }
          .forEach { callback ->
        migrateInternal(
          driver = driver,
          oldVersion = lastVersion,
          newVersion = callback.afterVersion + 1,
        )
        // The callback sees the schema at afterVersion + 1, before any later step has run.
        callback.block(driver)
        lastVersion = callback.afterVersion + 1
      }
      // Runs the steps left after the last callback, or the whole span when no callback applies.
      if (lastVersion < newVersion) {
        migrateInternal(driver = driver, oldVersion = lastVersion, newVersion = newVersion)
      }
      return QueryResult.Unit
    }
  }
}

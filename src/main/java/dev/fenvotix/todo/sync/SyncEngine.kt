package dev.fenvotix.todo.sync

import dev.fenvotix.todo.db.TodoDb
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Двунаправленный sync: outbox → push → pull с применением → last_revision.
 * Локальные изменения уходят не мгновенно, а пачкой после дебаунса [debounceMillis].
 * Pull идёт после push, а записи, ещё лежащие в outbox, из ответа не применяются,
 * чтобы серверная запись не затёрла локальную. Периодический опрос раз в [periodMillis]
 * идёт только пока приложение на экране.
 */
class SyncEngine(
    private val api: SyncApi,
    private val db: TodoDb,
    private val appliers: Map<String, RemoteApplier>,
    scope: CoroutineScope,
    private val now: () -> Long,
    private val debounceMillis: Long = 1_500,
    private val periodMillis: Long = 60_000,
) {
    private val _status = MutableStateFlow<SyncStatus>(SyncStatus.Idle)
    val status: StateFlow<SyncStatus> = _status

    private val _lastSyncedAt = MutableStateFlow(
        db.todoQueries.lastSyncedAt().executeAsOneOrNull()?.lastSyncedAt,
    )
    val lastSyncedAt: StateFlow<Long?> = _lastSyncedAt

    /** Вызывается после применения pull. */
    var afterApply: () -> Unit = {}

    /** true = явный запрос sync (без дебаунса), false = локальная правка (с дебаунсом). Conflated: сигналы сливаются. */
    private val kick = Channel<Boolean>(Channel.CONFLATED)

    /** Приложение на экране? Периодический опрос идёт только тогда. */
    private val _foreground = MutableStateFlow(true)

    init {
        scope.launch {
            while (isActive) {
                // null means periodMillis passed with no signal, true an explicit request, false a
                // local change. The conflated channel keeps only the latest unread signal.
                val signal = if (_foreground.value) {
                    // на экране: ждём сигнал не дольше periodMillis; по таймауту (null) — периодический sync.
                    withTimeoutOrNull(periodMillis) { kick.receive() }
                } else {
                    // не на экране: периодики нет, sync только по сигналу.
                    kick.receive()
                }
                // локальная правка ждёт дебаунс, чтобы собрать пачку; явный запрос и периодика — сразу.
                if (signal == false) delay(debounceMillis)
                // A failure is already in status as Error; catching it keeps the loop alive for
                // the next signal.
                runCatching { syncOnce() }
            }
        }
    }

    /** Отметить, на экране ли приложение; при возврате на экран запускается sync. */
    fun setForeground(value: Boolean) {
        val was = _foreground.value
        _foreground.value = value
        // Only a false-to-true change requests sync; repeated true does nothing.
        if (value && !was) requestSync()
    }

    /** Локальное изменение: поместить изменённую сущность в outbox. */
    fun onLocalChange(entity: String, recordId: String, payload: JsonObject) {
        db.todoQueries.enqueue(entity, recordId, payload.toString(), now())
        kick.trySend(false) // sync после дебаунса
    }

    /** Явный запрос sync. */
    fun requestSync() { kick.trySend(true) }

    /**
     * Один полный цикл: push outbox, затем pull. Запись outbox удаляется только после
     * успешного push (ошибка → остаётся).
     */
    @Throws(SyncApiException::class)
    suspend fun syncOnce() {
        try {
            _status.value = SyncStatus.Running
            pushOutbox()
            val rev = pullAndApply()
            val at = now()
            // Stored only when both push and pull succeeded.
            db.todoQueries.setLastSyncedAt(at)
            _lastSyncedAt.value = at
            _status.value = SyncStatus.Success(rev, at)
        } catch (e: Exception) {
            _status.value = SyncStatus.Error(e.message ?: e.toString())
            throw e
        }
    }

    @Throws(SyncApiException::class)
    private suspend fun pushOutbox() {
        // Сгруппировать outbox по сущности.
        val rows = db.todoQueries.selectOutbox().executeAsList()
        if (rows.isEmpty()) return
        val changes = linkedMapOf<String, MutableList<JsonObject>>()
        for (row in rows) {
            changes.getOrPut(row.entity) { mutableListOf() } += json(row.payload)
        }
        // If push throws, nothing below runs and every row stays for the next cycle.
        api.push(changes)
        // Удаляем строку только если payload не изменился во время сети (иначе свежий payload
        // остаётся до следующего push).
        for (row in rows) db.todoQueries.deleteOutboxIfUnchanged(row.entity, row.recordId, row.payload)
    }

    @Throws(SyncApiException::class)
    private suspend fun pullAndApply(): Long {
        // With no stored revision the first pull starts from 0 and fetches everything.
        val since = db.todoQueries.lastRevision().executeAsOneOrNull() ?: 0L
        var res = api.pull(since)
        // Ревизия сервера ниже нашей — сервер сброшен; забираем всё заново с 0.
        if (res.revision < since) {
            res = api.pull(0)
        }
        // Не затираем локальные правки, ещё не ушедшие на сервер: пропускаем записи
        // с (entity, id) из outbox; записи без id не применяются.
        val pending = db.todoQueries.selectOutbox().executeAsList()
            .map { it.entity to it.recordId }
            .toSet()
        for (entity in res.changes.keys) {
            val applier = appliers[entity] ?: continue
            val records = res.changes[entity].orEmpty().filter { rec ->
                val id = rec["id"]?.jsonPrimitive?.content ?: return@filter false
                // Parsed as (entity to id) !in pending, because infix to binds tighter than !in,
                // so a pair is checked against the set.
                entity to id !in pending
            }
            if (records.isNotEmpty()) applier.applyRemote(records)
        }
        // Stored only after every applier returns; if one throws, the next pull repeats from the
        // old revision.
        db.todoQueries.setLastRevision(res.revision)
        afterApply()
        return res.revision
    }

    /**
     * Throws if the stored payload is not a JSON object.
     */
    private fun json(s: String): JsonObject =
        Json.parseToJsonElement(s) as JsonObject
}

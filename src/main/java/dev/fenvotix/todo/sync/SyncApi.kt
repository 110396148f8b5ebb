package dev.fenvotix.todo.sync

import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long

/**
 * Обёртка над HTTP-API сервера, транспортный уровень над
 * [HttpClient]:
 *
 *  - [pull] — `GET /api/v1/sync?since=<revision>`;
 *  - [push] — `POST /api/v1/sync` с конвертом `{"changes":{…}}`.
 *
 * Не-2xx ответ → [SyncApiException] с техническим сообщением
 * (код статуса и начало тела ответа).
 */
class SyncApi(
    private val http: HttpClient,
    private val config: suspend () -> ServerConfig?,
) {
    private val json = Json { ignoreUnknownKeys = true }

    /** Дельта с ревизии [since]: массивы записей по каждой сущности + новая ревизия сервера. */
    suspend fun pull(since: Long): SyncResponse {
        val cfg = requireConfig()
        val resp = http.get("${cfg.baseUrl}/api/v1/sync?since=$since") {
            header("Authorization", "Bearer ${cfg.token}")
        }
        val body = checkSuccess(resp)

        val root = json.parseToJsonElement(body).jsonObject
        // A missing "changes" yields an empty map; every value must be an array of objects,
        // otherwise the cast or jsonObject throws something other than SyncApiException.
        val changes = root["changes"]?.jsonObject.orEmpty().mapValues { (_, arr) ->
            (arr as JsonArray).map { it.jsonObject }
        }
        // Only an absent revision maps to SyncApiException; a non-numeric value throws from long.
        val revision = root["revision"]?.jsonPrimitive?.long
            ?: throw SyncApiException("no revision in response")
        return SyncResponse(revision, changes)
    }

    /** Отправляет [changes] на сервер; возвращает новую ревизию сервера. */
    suspend fun push(changes: Map<String, List<JsonObject>>): Long {
        val cfg = requireConfig()
        // The envelope has one key per entity, e.g. {"changes":{"tasks":[{…}]}}; an empty map
        // still sends {"changes":{}}.
        val payload = buildJsonObject {
            put("changes", buildJsonObject {
                changes.forEach { (entity, records) ->
                    put(entity, JsonArray(records))
                }
            })
        }
        val resp = http.post("${cfg.baseUrl}/api/v1/sync") {
            header("Authorization", "Bearer ${cfg.token}")
            contentType(ContentType.Application.Json)
            setBody(payload.toString())
        }
        val body = checkSuccess(resp)

        return json.parseToJsonElement(body)
            .jsonObject["revision"]?.jsonPrimitive?.long
            ?: throw SyncApiException("no revision in response")
    }

    /**
     * Config is fetched on every call, so updated server settings apply from the next request on.
     */
    private suspend fun requireConfig(): ServerConfig =
        config() ?: throw SyncApiException("server is not configured")

    /** Возвращает тело ответа; при не-2xx бросает исключение с первыми 200 символами тела. */
    private suspend fun checkSuccess(resp: HttpResponse): String {
        // The body is read before the status check so a failure message can include it.
        val body = resp.bodyAsText()
        if (!resp.status.isSuccess()) {
            throw SyncApiException("HTTP ${resp.status.value}: ${body.take(200)}")
        }
        return body
    }

}

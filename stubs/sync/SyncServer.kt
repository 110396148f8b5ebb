/*
 * A small working replacement of the sync server, which is not available here. It answers only the
 * two calls SyncApi makes, on 127.0.0.1, and keeps everything in memory (lost when it stops):
 *
 *  - GET  /api/v1/sync?since=REV -> {"changes":{entity:[records]},"revision":REV}, the records
 *    written after REV and the current revision;
 *  - POST /api/v1/sync {"changes":{entity:[records]}} -> {"revision":REV}; the records are stored
 *    under one new revision, the latest record per entity and record id ("id" in the record;
 *    records without one are not stored, as the app skips them too).
 *
 * Both need "Authorization: Bearer TOKEN"; a wrong or missing token gets 401.
 * Start: main(arrayOf(PORT, TOKEN)); the app's Settings then take http://127.0.0.1:PORT and TOKEN.
 */
package stubs.sync

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import java.net.InetAddress
import java.net.InetSocketAddress

class SyncServer(port: Int, private val token: String) {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0)

    /** The bound port (the real one when 0 was asked for). */
    val port: Int get() = server.address.port

    private class Stored(val revision: Long, val record: JsonObject)

    /** entity -> record id -> latest record with the revision it was written at. */
    private val store = linkedMapOf<String, LinkedHashMap<String, Stored>>()
    private var revision = 0L

    init {
        server.createContext("/api/v1/sync") { ex -> ex.use { handle(it) } }
    }

    fun start() = server.start()

    fun stop() = server.stop(0)

    @Synchronized
    private fun handle(ex: HttpExchange) {
        if (ex.requestURI.path != "/api/v1/sync") return reply(ex, 404, """{"error":"not found"}""")
        if (ex.requestHeaders.getFirst("Authorization") != "Bearer $token") {
            return reply(ex, 401, """{"error":"unauthorized"}""")
        }
        when (ex.requestMethod) {
            "GET" -> {
                val since = query(ex, "since")?.toLongOrNull() ?: 0L
                val changes = store.mapValues { (_, byId) ->
                    JsonArray(byId.values.filter { it.revision > since }.map { it.record })
                }.filterValues { it.isNotEmpty() }
                reply(ex, 200, JsonObject(mapOf("changes" to JsonObject(changes), "revision" to JsonPrimitive(revision))).toString())
            }
            "POST" -> {
                val body = Json.parseToJsonElement(ex.requestBody.readBytes().toString(Charsets.UTF_8)).jsonObject
                revision++
                body["changes"]?.jsonObject.orEmpty().forEach { (entity, records) ->
                    for (rec in records.jsonArray.map { it.jsonObject }) {
                        val id = (rec["id"] as? JsonPrimitive)?.contentOrNull ?: continue
                        store.getOrPut(entity) { linkedMapOf() }[id] = Stored(revision, rec)
                    }
                }
                reply(ex, 200, """{"revision":$revision}""")
            }
            else -> reply(ex, 405, """{"error":"method not allowed"}""")
        }
    }

    private fun query(ex: HttpExchange, name: String): String? =
        ex.requestURI.rawQuery?.split('&')?.map { it.split('=', limit = 2) }
            ?.firstOrNull { it[0] == name }?.getOrNull(1)

    private fun reply(ex: HttpExchange, status: Int, body: String) {
        val bytes = body.toByteArray(Charsets.UTF_8)
        ex.responseHeaders.set("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.write(bytes)
    }
}

/** args: PORT TOKEN. Runs until stopped (Ctrl+C). */
fun main(args: Array<String>) {
    require(args.size == 2) { "usage: SyncServer PORT TOKEN" }
    val server = SyncServer(args[0].toInt(), args[1])
    server.start()
    println("Sync server at http://127.0.0.1:${server.port}")
}

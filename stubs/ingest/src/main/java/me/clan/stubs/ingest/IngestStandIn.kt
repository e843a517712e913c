// Stand-in for the clan_me ingest service and for Modrinth's version list: one small web program on 127.0.0.1.
package me.clan.stubs.ingest

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Takes heartbeats whose plugin_token is [token] (401 otherwise), hands each body to [received] on one line and
 * answers with the alerts in [folder]/alerts.json, read at each request; answers Modrinth's version list with
 * [latestVersion].
 */
fun startIngest(
    port: Int,
    token: String,
    latestVersion: String,
    folder: File = File("").absoluteFile,
    received: (String) -> Unit = ::println,
): HttpServer {
    val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    server.createContext("/api/v1/ingest/heartbeat") { exchange ->
        val body = runCatching { Json.parseToJsonElement(exchange.requestBody.readBytes().decodeToString()) }.getOrNull()
        if (exchange.requestMethod != "POST" || body?.jsonObject?.get("plugin_token")?.jsonPrimitive?.content != token) {
            answer(exchange, 401, """{"ok":false}""")
        } else {
            received(body.toString())
            val alerts = File(folder, "alerts.json").takeIf { it.isFile }?.readText()?.let(Json::parseToJsonElement)
            answer(exchange, 200, """{"ok":true,"in_game_alerts":${alerts ?: JsonArray(emptyList())}}""")
        }
    }
    server.createContext("/v2/project/") { exchange ->
        answer(exchange, 200, """[{"version_number":${JsonPrimitive(latestVersion)}}]""")
    }
    server.start()
    return server
}

private fun answer(exchange: HttpExchange, status: Int, json: String) {
    val bytes = json.toByteArray()
    exchange.responseHeaders.add("Content-Type", "application/json")
    exchange.sendResponseHeaders(status, bytes.size.toLong())
    exchange.responseBody.use { it.write(bytes) }
}

/** Arguments: PORT PLUGIN_TOKEN LATEST_VERSION. */
fun main(args: Array<String>) {
    require(args.size == 3) { "usage: PORT PLUGIN_TOKEN LATEST_VERSION" }
    startIngest(port = args[0].toInt(), token = args[1], latestVersion = args[2])
    println("Ingest stand-in on http://127.0.0.1:${args[0]} (token ${args[1]}, latest version ${args[2]})")
}

package me.clan.plugin

import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import me.clan.stubs.ingest.startIngest
import me.clan.stubs.paper.StandInServer
import me.lucko.spark.api.SparkProvider
import net.kyori.adventure.text.Component
import org.junit.jupiter.api.Assertions.fail

/**
 * The Paper stand-in on [folder] with clan_me (and spark when asked) loaded from the class path, as the server
 * loads plug-ins, and the ingest stand-in (token T, latest version 9.9) that clan_me is pointed at.
 * [config] is clan_me's config.yml without the addresses; null leaves it to saveDefaultConfig.
 */
class TestServer(
    val folder: File,
    config: String? = "plugin_token: T",
    files: Map<String, String> = emptyMap(),
    spark: Boolean = false,
) : AutoCloseable {
    val heartbeats = LinkedBlockingQueue<JsonObject>()
    val log = CopyOnWriteArrayList<String>()
    /**
     * Messages sent to players, as (player name, component).
     */
    val sent = CopyOnWriteArrayList<Pair<String, Component>>()
    private val ingest = startIngest(port = 0, token = "T", latestVersion = "9.9", folder = folder) {
        heartbeats += Json.parseToJsonElement(it).jsonObject
    }
    val server: StandInServer

    init {
        val address = "http://127.0.0.1:${ingest.address.port}"
        val settings = config?.let { "$it\ningest_url: $address/api/v1/ingest/heartbeat\nmodrinth_url: $address\n" }
        // Files are written relative to the server folder before start. config.yml overrides an
        // entry of the same path.
        for ((path, text) in files + listOfNotNull(settings?.let { "plugins/clan_me/config.yml" to it })) {
            File(folder, path).apply { parentFile.mkdirs() }.writeText(text)
        }
        // Each plugin is loaded from the jar or directory its class came from, as the server loads
        // plug-ins.
        val plugins = listOfNotNull(ClanMePlugin::class.java, SparkProvider::class.java.takeIf { spark })
        server = StandInServer(folder, console = { log += it }, sent = { to, message -> sent += to.name to message })
            .start(*plugins.map { File(it.protectionDomain.codeSource.location.toURI()) }.toTypedArray())
    }

    fun command(vararg lines: String) = lines.forEach { server.command(it) }

    /**
     * The first heartbeat comes after 1 s, so 10 s is ample.
     */
    fun heartbeat(): JsonObject = heartbeats.poll(10, TimeUnit.SECONDS) ?: fail("no heartbeat")

    fun logged(text: String) = log.any { text in it }

    override fun close() {
        // A test may already have stopped the server.
        if (server.running) server.command("stop")
        ingest.stop(0)
    }
}

/** The value at a dotted [path], as text ("null" for null). */
fun JsonObject.text(path: String): String =
    path.split('.').fold<String, JsonElement>(this) { node, key -> node.jsonObject.getValue(key) }.jsonPrimitive.content

/**
 * Checks every 20 ms and fails after 10 s.
 */
fun await(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (!condition()) {
        if (System.currentTimeMillis() > end) fail<Unit>("timed out")
        Thread.sleep(20)
    }
}

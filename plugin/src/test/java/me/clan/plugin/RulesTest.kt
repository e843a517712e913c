/*
 * Checks the rules behind the jobs by calling the parts directly. HeartbeatClient runs against an
 * ingest started on a chosen port, ProxyDetector reads files in the temporary folder, and
 * UpdateChecker queries an ingest that serves a latest version. TestServer is used only where a
 * setting must come from config.yml. Log lines are caught through consoleLogger into lists, which
 * are then searched or compared whole.
 */
package me.clan.plugin

import java.io.File
import java.net.ServerSocket
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import me.clan.stubs.ingest.startIngest
import me.clan.stubs.paper.consoleLogger
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** The rules and error paths that the jobs rest on. */
class RulesTest {
    @TempDir
    lateinit var folder: File

    /**
     * Builds a minimal heartbeat whose chat_messages carries n, so the receiving side can tell
     * which payload arrived and in what order.
     */
    private fun payload(n: Int, token: String = "T") = HeartbeatPayload(
        plugin_token = token,
        timestamp = "now",
        server_metrics = ServerMetrics(
            memory_used_mb = 1,
            memory_max_mb = 1,
            entity_counts = emptyMap(),
            chunk_counts = emptyMap(),
            config = ServerConfig(
                difficulty = "easy",
                pvp = true,
                default_game_mode = "survival",
                view_distance = 10,
                simulation_distance = 10,
                online_mode = true,
            ),
        ),
        players = emptyList(),
        sessions = emptyList(),
        deaths = 0,
        pvp_kills = 0,
        chat_messages = n,
    )

    @Test
    fun `a failed heartbeat is retried once, then buffered, ten at most, and sent first and in order`() {
        // Binding port 0 and closing at once yields a free port, so the ingest can start, stop and
        // start again on the address the client keeps.
        val port = ServerSocket(0).use { it.localPort }
        val received = LinkedBlockingQueue<Int>()
        fun ingest() = startIngest(port = port, token = "T", latestVersion = "1", folder = folder) {
            received += Json.parseToJsonElement(it).jsonObject.text("chat_messages").toInt()
        }
        val log = CopyOnWriteArrayList<String>()
        val client = HeartbeatClient("http://127.0.0.1:$port/api/v1/ingest/heartbeat", consoleLogger { log += it })

        // The first send runs on its own thread while nothing listens. The ingest starts a second
        // later and the retry reaches it, so payload 0 arrives after attempt 1 is logged as
        // failed.
        val first = thread { client.send(payload(0)) }
        Thread.sleep(1000)
        var ingest = ingest()
        first.join()
        assertEquals(0, received.poll())
        assertTrue(log.any { "attempt 1 failed" in it })
        ingest.stop(0)

        // With the ingest down, all eleven sends fail. The buffer holds ten, so payload 1, the
        // oldest, is dropped.
        for (n in 1..11) client.send(payload(n))
        assertTrue(log.any { "oldest payload dropped" in it })
        ingest = ingest()
        // Sending 12 with the ingest back delivers the buffered 2 to 11 first, in order, then 12.
        // That makes eleven payloads, each awaited up to 5 s.
        client.send(payload(12))
        assertEquals((2..12).toList(), List(11) { received.poll(5, TimeUnit.SECONDS) })
        ingest.stop(0)
    }

    @Test
    fun `a refused token warns once and is not retried`() {
        // Port 0 lets the system pick a free port, which is read back from address.port.
        val ingest = startIngest(port = 0, token = "T", latestVersion = "1", folder = folder) {}
        val log = CopyOnWriteArrayList<String>()
        val client = HeartbeatClient("http://127.0.0.1:${ingest.address.port}/api/v1/ingest/heartbeat", consoleLogger { log += it })
        // The 401 yields no alerts and exactly one log line, so no second attempt was logged.
        assertEquals(emptyList<InGameAlert>(), client.send(payload(1, token = "wrong")))
        assertEquals(listOf("questlink.example: Invalid plugin_token — check config.yml"), log)
        ingest.stop(0)
    }

    @Test
    fun `expose_plugins false leaves the plug-in list out`() {
        TestServer(folder, "plugin_token: T\nexpose_plugins: false").use {
            assertEquals("null", it.heartbeat().text("plugins"))
        }
    }

    @Test
    fun `alerts are not shown when in_game_alerts is disabled`() {
        val files = mapOf("alerts.json" to """[{"type":"t","message":"m","color":"red"}]""")
        TestServer(folder, "plugin_token: T\nin_game_alerts:\n  enabled: false", files).use {
            it.command("join Alice", "op Alice")
            it.heartbeat()
            // Half a second leaves time for any alert to arrive; only Alice's join notice is
            // expected.
            Thread.sleep(500)
            assertEquals(1, it.sent.size)
        }
    }

    @Test
    fun `a proxy is detected from paper-global yml, and none without the settings`() {
        // The data folder is plugins/clan_me inside the temporary folder, and the proxy settings
        // are written two levels above it.
        val dataFolder = File(folder, "plugins/clan_me")
        File(folder, "spigot.yml").writeText("settings:\n  bungeecord: false\n")
        // bungeecord set to false alone does not count as a proxy.
        assertFalse(ProxyDetector.detect(dataFolder))
        File(folder, "config").mkdirs()
        File(folder, "config/paper-global.yml").writeText("proxies:\n  velocity:\n    enabled: true\n")
        assertTrue(ProxyDetector.detect(dataFolder))
    }

    @Test
    fun `the heartbeat interval is held to 30-120 seconds`() {
        // 5 is raised to the 30 s floor and 500 lowered to the 120 s ceiling; each value runs in
        // its own subfolder.
        for ((set, held) in listOf(5 to 30, 500 to 120)) {
            TestServer(File(folder, "$set"), "plugin_token: T\nheartbeat_interval_s: $set").use {
                assertTrue(it.logged("interval: ${held}s"), "$set")
            }
        }
    }

    @Test
    fun `the update check is silent when the version is the latest`() {
        val ingest = startIngest(port = 0, token = "T", latestVersion = "9.9", folder = folder) {}
        val url = "http://127.0.0.1:${ingest.address.port}"
        val same = CopyOnWriteArrayList<String>()
        val other = CopyOnWriteArrayList<String>()
        UpdateChecker("9.9", consoleLogger { same += it }, "clan-me", url).checkAsync()
        UpdateChecker("1.0.0", consoleLogger { other += it }, "clan-me", url).checkAsync()
        // The 1.0.0 warning shows the ingest has answered; the extra 200 ms gives the 9.9 check
        // time to log, which it must not.
        await { other.isNotEmpty() }
        Thread.sleep(200)
        assertEquals(emptyList<String>(), same)
        ingest.stop(0)
    }
}

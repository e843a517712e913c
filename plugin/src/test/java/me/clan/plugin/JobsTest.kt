/*
 * Runs each job of the plug-in end to end. Every test builds a TestServer on its own temporary
 * folder, which loads clan_me pointed at a local ingest, and drives it with console commands such
 * as join, quit, kill and chat. It then takes the next heartbeat JSON from the queue and checks
 * fields as text through the dotted-path helper. Closing each TestServer with use stops both the
 * server and the ingest, so a test that needs two runs on one folder closes the first before
 * starting the second.
 */
package me.clan.plugin

import java.io.File
import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import net.kyori.adventure.text.format.NamedTextColor
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer
import org.bukkit.event.EventHandler
import org.bukkit.event.Listener
import org.bukkit.event.player.PlayerJoinEvent
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** One test for each job in shared/JOBS.md, through clan_me as the stand-in server loads and runs it. */
class JobsTest {
    /**
     * JUnit gives each test a new empty directory, so config, player records and extra files from
     * one test never reach another.
     */
    @TempDir
    lateinit var folder: File

    @Test
    fun `1 without a real token it writes config yml, warns and sends nothing`() {
        // There are two cases without a usable token. With null no config.yml is written, so the
        // plug-in saves its default with the placeholder token; the second writes a token of one
        // space. Each case runs in its own subfolder.
        for ((name, config) in listOf("placeholder" to null, "blank" to "plugin_token: ' '")) {
            TestServer(File(folder, name), config).use {
                // Waiting 1.5 s outlasts the one-second delay before the first heartbeat (test
                // 10), so an empty poll means none was sent.
                assertNull(it.heartbeats.poll(1500, TimeUnit.MILLISECONDS), name)
                // The warning's five lines and nothing more: no heartbeat was tried.
                assertEquals(5, it.log.size, name)
                assertTrue(it.logged("Plugin token not configured"), name)
            }
        }
        // Only the placeholder case has the default file; the blank case keeps the config.yml that
        // TestServer wrote.
        assertTrue("plugin_token: YOUR_PLUGIN_TOKEN_HERE" in File(folder, "placeholder/plugins/clan_me/config.yml").readText())
    }

    @Test
    fun `2 a joining player is sent the data-collection notice`() {
        // No token is configured, yet the notice is still sent; single() also fails if more than
        // one message went out.
        TestServer(folder, config = null).use {
            it.command("join Alice")
            await { it.sent.isNotEmpty() }
            val (to, notice) = it.sent.single()
            assertEquals("Alice", to)
            assertEquals(
                "[statsync.example] Session data is sent to statsync.example. statsync.example/optout to opt out.",
                PlainTextComponentSerializer.plainText().serialize(notice),
            )
        }
    }

    @Test
    fun `3 sessions tell finished from running ones and new players from those seen before a restart`() {
        // A first run without a token only records Alice as having played on this folder, so the
        // second server sees her as a returning player.
        TestServer(folder, config = null).use { it.command("join Alice", "quit Alice") }
        TestServer(folder).use {
            it.command("join Alice", "join Bob", "quit Bob")
            val sessions = it.heartbeat().getValue("sessions").jsonArray.associateBy { s -> s.jsonObject.text("name") }
            val alice = sessions.getValue("Alice").jsonObject
            val bob = sessions.getValue("Bob").jsonObject
            // Alice is still online in the second run, so her session has no end yet; left_at and
            // duration_s are JSON null, which text renders as null.
            assertEquals(listOf("false", "null", "null"), listOf("is_new_player", "left_at", "duration_s").map(alice::text))
            assertEquals("true", bob.text("is_new_player"))
            assertNotEquals("null", bob.text("left_at"))
            assertTrue(bob.text("duration_s").toInt() in 0..1) // whole seconds between join and quit
        }
    }

    @Test
    fun `4 deaths and pvp kills are counted`() {
        TestServer(folder).use {
            // There are two deaths, and only the first command names a second player, so one
            // counts as a PvP kill.
            it.command("join Alice", "join Bob", "kill Bob Alice", "kill Alice")
            val heartbeat = it.heartbeat()
            assertEquals(listOf("2", "1"), listOf("deaths", "pvp_kills").map(heartbeat::text))
        }
    }

    @Test
    fun `5 chat messages are counted`() {
        TestServer(folder).use {
            // Messages are counted, not words: five words over two messages give 2.
            it.command("join Alice", "chat Alice hello there", "chat Alice bye")
            assertEquals("2", it.heartbeat().text("chat_messages"))
        }
    }

    @Test
    fun `6 server metrics come from the server itself`() {
        val properties = "difficulty=hard\npvp=false\ngamemode=creative\nview-distance=6\nsimulation-distance=4\nonline-mode=false\n"
        TestServer(folder, files = mapOf("server.properties" to properties)).use {
            it.command("join Alice")
            val metrics = it.heartbeat().getValue("server_metrics").jsonObject
            // Alice is the only player, so the world's entity list, its one loaded chunk and its
            // player list each count 1. There is no spark and no spigot.yml, so mspt_p95 is null
            // and behind_proxy is false.
            assertEquals(
                listOf("native", "hard", "false", "creative", "6", "4", "false", "false", "1", "1", "1", "null"),
                listOf(
                    "metrics_source", "config.difficulty", "config.pvp", "config.default_game_mode", "config.view_distance",
                    "config.simulation_distance", "config.online_mode", "config.behind_proxy", "entity_counts.world",
                    "chunk_counts.world", "players_per_world.world", "mspt_p95",
                ).map(metrics::text),
            )
            // TPS comes from real tick timing, so only a range is checked; at 50 ms a tick the top
            // is 20.
            assertTrue(metrics.text("tps_1m").toDouble() in 15.0..20.0)
            assertTrue(metrics.text("mspt").toDouble() >= 0.0)
            assertTrue(metrics.text("memory_used_mb").toInt() > 0)
        }
    }

    @Test
    fun `7 with spark installed its metrics are used`() {
        TestServer(folder, spark = true).use {
            assertTrue(it.logged("spark detected"))
            val metrics = it.heartbeat().getValue("server_metrics").jsonObject
            assertEquals("spark", metrics.text("metrics_source"))
            assertTrue(metrics.text("tps_1m").toDouble() in 15.0..20.0)
            // With spark these percentiles and the CPU figure are numbers rather than the null
            // seen for mspt_p95 in test 6.
            for (key in listOf("mspt", "mspt_p95", "mspt_p99", "cpu_system_percent")) assertTrue(metrics.text(key).toDouble() >= 0.0, key)
            // A 2 s stall of the main thread, 10 s ago: each TPS still holds it, over the same window as the server's own.
            it.server.pluginManager.registerEvents(object : Listener {
                @EventHandler
                fun stall(event: PlayerJoinEvent) = Thread.sleep(2000)
            }, ClanMePlugin.instance)
            it.command("join Alice")
            // Waiting 10.5 s lets the stall happen and end, and it then lies inside the one-minute
            // window of both sources.
            Thread.sleep(10_500)
            val spark = SparkBridge().collect()!!
            // Both lists run in the order 1, 5 and 15 minutes; the 0.5 margin allows for ticks
            // that fall between the two readings.
            it.server.getTPS().zip(listOf(spark.tps1m, spark.tps5m, spark.tps15m)).forEach { (own, polled) -> assertEquals(own, polled!!, 0.5) }
        }
    }

    @Test
    fun `8 a BungeeCord proxy is detected from spigot yml`() {
        TestServer(folder, files = mapOf("spigot.yml" to "settings:\n  bungeecord: true\n")).use {
            assertTrue(it.logged("detected BungeeCord/Velocity proxy"))
            assertEquals("true", it.heartbeat().text("server_metrics.config.behind_proxy"))
        }
    }

    @Test
    fun `9 the plug-in list is sent`() {
        TestServer(folder).use {
            val plugins = it.heartbeat().getValue("plugins").jsonArray.map { p -> p.jsonObject.text("name") to p.jsonObject.text("version") }
            // Spark is not loaded here, so clan_me at 1.0.0 is the only entry.
            assertEquals(listOf("clan_me" to "1.0.0"), plugins)
        }
    }

    @Test
    fun `10 the first heartbeat is posted after a second with the token and startup time`() {
        // The clock is read before the server is built, so the gap to the first heartbeat includes
        // startup and must reach the one-second delay.
        val started = System.nanoTime()
        TestServer(folder).use {
            val heartbeat = it.heartbeat()
            assertTrue(System.nanoTime() - started >= 1_000_000_000L)
            // T is the token that TestServer writes by default and that its ingest accepts.
            assertEquals(listOf("T", "1"), listOf("plugin_token", "schema_version").map(heartbeat::text))
            assertNotEquals("null", heartbeat.text("startup_timestamp"))
        }
    }

    @Test
    fun `11 alerts from the ingest answer reach online operators in their colours`() {
        // The four alerts use their colour name as their message, and the ingest returns them from
        // alerts.json in its answer to each heartbeat.
        val alerts = listOf("red", "gold", "green", "blue").joinToString(",", "[", "]") { """{"type":"t","message":"$it","color":"$it"}""" }
        TestServer(folder, files = mapOf("alerts.json" to alerts)).use {
            it.command("join Alice", "op Alice", "join Bob")
            it.heartbeat()
            // Six messages are expected: two join notices and four alerts to Alice, the only
            // operator.
            await { it.sent.size == 6 }
            // drop(1) skips Alice's join notice, which comes before the alerts.
            val toAlice = it.sent.filter { (to, _) -> to == "Alice" }.drop(1).map { (_, message) -> message }
            // Red, gold and green keep their colour, while the blue alert is expected as yellow.
            assertEquals(listOf(NamedTextColor.RED, NamedTextColor.GOLD, NamedTextColor.GREEN, NamedTextColor.YELLOW), toAlice.map { m -> m.color() })
            assertEquals("[statsync.example] blue", PlainTextComponentSerializer.plainText().serialize(toAlice.last()))
            // Bob is not an operator, so he gets only his join notice.
            assertEquals(1, it.sent.count { (to, _) -> to == "Bob" })
        }
    }

    @Test
    fun `12 the update check warns of another version`() {
        // The ingest reports 9.9 against clan_me's 1.0.0, and await polls until the warning is
        // logged.
        TestServer(folder).use { await { it.logged("Update available (9.9)") } }
    }

    @Test
    fun `13 once disabled no heartbeat is sent`() {
        TestServer(folder).use {
            // onDisable is called directly while the server keeps running, so only the plug-in's
            // own shutdown can stop the heartbeat.
            ClanMePlugin.instance.onDisable()
            assertTrue(it.logged("plugin disabled"))
            // 1.5 s covers the one-second delay before a first heartbeat would have been posted.
            assertNull(it.heartbeats.poll(1500, TimeUnit.MILLISECONDS))
        }
    }
}

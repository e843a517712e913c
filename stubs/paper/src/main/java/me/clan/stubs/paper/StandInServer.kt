// Stand-in for a Paper server: loads the plug-ins in plugins/, ticks 20 times a second, takes console commands.
package me.clan.stubs.paper

import io.papermc.paper.event.player.AsyncChatEvent
import java.io.File
import java.net.URL
import java.net.URLClassLoader
import java.util.Properties
import java.util.UUID
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import java.util.logging.Handler
import java.util.logging.LogRecord
import java.util.logging.Logger
import kotlin.concurrent.thread
import net.kyori.adventure.text.Component
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer
import org.bukkit.Bukkit
import org.bukkit.Difficulty
import org.bukkit.GameMode
import org.bukkit.OfflinePlayer
import org.bukkit.Server
import org.bukkit.World
import org.bukkit.entity.Player
import org.bukkit.event.entity.PlayerDeathEvent
import org.bukkit.event.player.PlayerJoinEvent
import org.bukkit.event.player.PlayerQuitEvent
import org.bukkit.plugin.PluginDescriptionFile
import org.bukkit.plugin.PluginManager
import org.bukkit.plugin.java.JavaPlugin
import org.bukkit.scheduler.BukkitScheduler
import org.yaml.snakeyaml.Yaml

/** One tick of the main thread: when it started (System.nanoTime) and how long it took. */
class Tick(val startNanos: Long, val lengthMs: Double)

/**
 * A plain stand-in for a Paper server in [folder], with one world, "world", set up from server.properties.
 * What plug-ins log goes to [console]; what players are sent goes to [sent], which prints `[to NAME] plain text`.
 */
class StandInServer(
    private val folder: File,
    private val console: (String) -> Unit = ::println,
    private val sent: (Player, Component) -> Unit = { to, message ->
        console("[to ${to.name}] ${PlainTextComponentSerializer.plainText().serialize(message)}")
    },
) : Server {
    private val properties = Properties().apply {
        File(folder, "server.properties").takeIf { it.isFile }?.reader()?.use { load(it) }
    }
    private val online = ConcurrentHashMap<String, Player>()
    private val knownPlayers = File(folder, "known-players.txt")
    private val ticks = ArrayDeque<Tick>()
    private var startedNanos = 0L

    @Volatile
    var running = true
        private set

    override val pluginManager = PluginManager()
    override val scheduler = BukkitScheduler()
    override val onlinePlayers: Collection<Player> get() = online.values.toList()
    override val offlinePlayers: Array<OfflinePlayer>
        get() = knownPlayers.takeIf { it.isFile }?.readLines().orEmpty()
            .map { line -> object : OfflinePlayer { override val uniqueId: UUID = UUID.fromString(line) } }
            .toTypedArray()
    override val worlds = listOf(
        World(
            name = "world",
            difficulty = Difficulty.valueOf(setting("difficulty", "easy").uppercase()),
            pvp = setting("pvp", "true").toBoolean(),
            online = { onlinePlayers },
        ),
    )
    override val defaultGameMode = GameMode.valueOf(setting("gamemode", "survival").uppercase())
    override val viewDistance = setting("view-distance", "10").toInt()
    override val simulationDistance = setting("simulation-distance", "10").toInt()
    override val onlineMode = setting("online-mode", "true").toBoolean()

    private fun setting(key: String, default: String) = properties.getProperty(key, default).trim()

    /** Loads and enables every jar in plugins/, then [classPathPlugins] (jars or class folders on the class path). */
    fun start(vararg classPathPlugins: File): StandInServer {
        Bukkit.setServer(this)
        val jars = File(folder, "plugins").listFiles { file -> file.name.endsWith(".jar") }.orEmpty().sorted()
        val loader = URLClassLoader(jars.map { it.toURI().toURL() }.toTypedArray(), javaClass.classLoader)
        // Plug-ins load and enable in file-name order, with class-path ones last, and plugin.yml
        // dependencies are ignored, whereas Paper orders plug-ins by their depend and softdepend
        // entries.
        for (file in jars + classPathPlugins) {
            load(if (file.isDirectory) file.toURI().toURL() else URL("jar:${file.toURI()}!/"), loader)
        }
        pluginManager.plugins.forEach { (it as JavaPlugin).onEnable() }
        startedNanos = System.nanoTime()
        thread(name = "Server thread") { tickLoop() }
        return this
    }

    private fun load(root: URL, loader: ClassLoader) {
        val yml = URL(root, "plugin.yml").openStream().use { Yaml().load<Map<String, Any>>(it) }
        val description = PluginDescriptionFile(
            name = yml.getValue("name").toString(),
            main = yml.getValue("main").toString(),
            version = yml.getValue("version").toString(),
        )
        val plugin = loader.loadClass(description.main).getDeclaredConstructor().newInstance() as JavaPlugin
        val logger = consoleLogger { console("[${description.name}] $it") }
        plugin.setUp(this, description, root, File(folder, "plugins/${description.name}"), logger)
        pluginManager.addPlugin(plugin)
    }

    private fun tickLoop() {
        while (running) {
            val start = System.nanoTime()
            scheduler.tick()
            val tick = Tick(start, (System.nanoTime() - start) / 1e6)
            synchronized(ticks) {
                ticks.addLast(tick)
                if (ticks.size > 20 * 900) ticks.removeFirst()
            }
            Thread.sleep(((start + 50_000_000 - System.nanoTime()) / 1_000_000).coerceAtLeast(0L))
        }
    }

    /** The ticks that started in the last [seconds]. */
    fun ticksSince(seconds: Int): List<Tick> {
        val from = System.nanoTime() - seconds * 1_000_000_000L
        return synchronized(ticks) { ticks.filter { it.startNanos >= from } }
    }

    /** Ticks per second over the last [seconds], or over the uptime while that is shorter. */
    fun tps(seconds: Int): Double =
        ticksSince(seconds).size / minOf(seconds.toDouble(), (System.nanoTime() - startedNanos) / 1e9)

    // Counts the ticks in each of the 1, 5 and 15 minute windows, unlike Paper, which reports
    // rolling averages for those windows.
    fun getTPS(): DoubleArray = doubleArrayOf(tps(60), tps(300), tps(900))

    /** Mean length of the last 100 ticks, in ms. */
    fun getAverageTickTime(): Double = synchronized(ticks) { ticks.takeLast(100) }.map { it.lengthMs }.average()

    /** Runs a console command on the main thread and waits for it. */
    fun command(line: String) {
        CompletableFuture.runAsync({ execute(line) }, { task -> scheduler.schedule(0L, task) }).join()
    }

    private fun execute(line: String) {
        val args = line.trim().split(Regex("\\s+"), limit = 3)
        // The chat command fires AsyncChatEvent on the main thread, whereas Paper fires it off the
        // main thread.
        when (args[0]) {
            "join" -> join(args[1])
            "chat" -> pluginManager.callEvent(AsyncChatEvent(player(args[1]), Component.text(args.getOrElse(2) { "" })))
            "kill" -> {
                val victim = player(args[1])
                victim.killer = args.getOrNull(2)?.let { player(it) }
                pluginManager.callEvent(PlayerDeathEvent(victim))
            }
            "quit" -> {
                pluginManager.callEvent(PlayerQuitEvent(player(args[1])))
                online.remove(args[1])
            }
            "op" -> player(args[1]).isOp = true
            "stop" -> {
                pluginManager.plugins.reversed().forEach { (it as JavaPlugin).onDisable() }
                running = false
            }
            else -> console("Commands: join NAME, chat NAME TEXT, kill VICTIM [KILLER], quit NAME, op NAME, stop")
        }
    }

    private fun player(name: String) = online[name] ?: error("$name is not online")

    private fun join(name: String) {
        // Every player gets the offline-mode UUID derived from the name, even when online-mode is
        // true, where Paper would use the account's own UUID.
        val uuid = UUID.nameUUIDFromBytes("OfflinePlayer:$name".toByteArray())
        val player = Player(uuid, name, sent)
        online[name] = player
        // Players who have played are remembered in known-players.txt, not in the world's player
        // data as on Paper.
        if (offlinePlayers.none { it.uniqueId == uuid }) knownPlayers.appendText("$uuid\n")
        pluginManager.callEvent(PlayerJoinEvent(player))
    }
}

/** A logger whose messages go to [sink]. */
fun consoleLogger(sink: (String) -> Unit): Logger = Logger.getAnonymousLogger().apply {
    useParentHandlers = false
    addHandler(object : Handler() {
        override fun publish(record: LogRecord) = sink(record.message)
        override fun flush() {}
        override fun close() {}
    })
}

/** Starts the server in the current folder and takes console commands from standard input until `stop`. */
fun main() {
    val server = StandInServer(File("").absoluteFile).start()
    while (server.running) {
        val line = readlnOrNull() ?: "stop"
        if (line.isBlank()) continue
        runCatching { server.command(line) }.onFailure { println("Error: ${(it.cause ?: it).message}") }
    }
}

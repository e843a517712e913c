// Stand-in for Paper's API (org.bukkit): only the types and members that clan_me calls.
package org.bukkit

import org.bukkit.entity.Entity
import org.bukkit.entity.Player
import org.bukkit.plugin.PluginManager
import org.bukkit.scheduler.BukkitScheduler

/** Static access to the running server, as on Paper. */
object Bukkit {
    private lateinit var current: Server

    fun setServer(server: Server) {
        current = server
    }

    fun getServer(): Server = current

    fun getScheduler(): BukkitScheduler = current.scheduler

    fun getOnlinePlayers(): Collection<Player> = current.onlinePlayers

    fun getWorlds(): List<World> = current.worlds

    fun getPluginManager(): PluginManager = current.pluginManager
}

/** The server as plug-ins see it. */
interface Server {
    val pluginManager: PluginManager
    val scheduler: BukkitScheduler
    val onlinePlayers: Collection<Player>
    val offlinePlayers: Array<OfflinePlayer>
    val worlds: List<World>
    val defaultGameMode: GameMode
    val viewDistance: Int
    val simulationDistance: Int
    val onlineMode: Boolean
}

/** A player who has played on this server. */
interface OfflinePlayer {
    val uniqueId: java.util.UUID
}

/** A world; its entities are the players in it, and its spawn chunk is loaded while anyone is there. */
class World(
    val name: String,
    val difficulty: Difficulty,
    val pvp: Boolean,
    private val online: () -> Collection<Player>,
) {
    val players: List<Player> get() = online().toList()
    val entities: List<Entity> get() = players
    val loadedChunks: Array<Chunk> get() = if (players.isEmpty()) emptyArray() else arrayOf(Chunk())
}

class Chunk

enum class Difficulty { PEACEFUL, EASY, NORMAL, HARD }

enum class GameMode { SURVIVAL, CREATIVE, ADVENTURE, SPECTATOR }

/*
 * Records player sessions from Bukkit join and quit events and hands them out in batches. A join
 * stores the name, start time and whether the UUID was unseen; the matching quit turns that into a
 * completed SessionInfo. flushSessions drains completed sessions and also lists open ones.
 * seedKnownUuids must run before joins, or returning players count as new.
 */
package me.clan.plugin

import java.time.Instant
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

import org.bukkit.event.EventHandler
import org.bukkit.event.EventPriority
import org.bukkit.event.Listener
import org.bukkit.event.player.PlayerJoinEvent
import org.bukkit.event.player.PlayerQuitEvent

class SessionTracker : Listener {
    private val activeSessions = ConcurrentHashMap<UUID, Triple<String, Instant, Boolean>>()
    private val completedSessions = ConcurrentHashMap.newKeySet<SessionInfo>()
    private val knownUuids = ConcurrentHashMap.newKeySet<UUID>()

    fun seedKnownUuids(uuids: Collection<UUID>) = knownUuids.addAll(uuids)

    @EventHandler(priority = EventPriority.MONITOR)
    fun onJoin(e: PlayerJoinEvent) {
        val uuid = e.player.uniqueId
        // add returns true only for a UUID not yet in the set, so only a first join marks the
        // player new.
        val isNew = knownUuids.add(uuid)
        activeSessions[uuid] = Triple(e.player.name, Instant.now(), isNew)
    }

    @EventHandler(priority = EventPriority.MONITOR)
    fun onQuit(e: PlayerQuitEvent) {
        val uuid = e.player.uniqueId
        // A quit with no recorded join is ignored.
        val (name, joinTime, isNew) = activeSessions.remove(uuid) ?: return
        val leftAt = Instant.now()
        // Duration uses whole epoch seconds: joining at 10.9s and leaving at 12.1s gives 2.
        completedSessions.add(
            SessionInfo(
                uuid = uuid.toString(),
                name = name,
                joined_at = joinTime.toString(),
                left_at = leftAt.toString(),
                duration_s = ((leftAt.epochSecond - joinTime.epochSecond).toInt()).coerceAtLeast(0),
                is_new_player = isNew,
            )
        )
    }

    fun flushSessions(): List<SessionInfo> {
        val result = mutableListOf<SessionInfo>()
        val iter = completedSessions.iterator()
        // Removing each copied item keeps sessions added mid-drain for the next flush.
        while (iter.hasNext()) { result.add(iter.next()); iter.remove() }
        // Sessions still in progress are reported without an end time and stay tracked
        activeSessions.forEach { (uuid, triple) ->
            val (name, joinTime, isNew) = triple
            result.add(SessionInfo(uuid = uuid.toString(), name = name, joined_at = joinTime.toString(), is_new_player = isNew))
        }
        return result
    }
}

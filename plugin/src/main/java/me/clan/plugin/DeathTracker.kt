package me.clan.plugin

import java.util.concurrent.atomic.AtomicInteger
import org.bukkit.event.EventHandler
import org.bukkit.event.EventPriority
import org.bukkit.event.Listener
import org.bukkit.event.entity.PlayerDeathEvent

/**
 * Tracks player deaths and PvP kills during a heartbeat window.
 * Resets both counters in flushCounts().
 */
class DeathTracker : Listener {
    /**
     * Atomic because the heartbeat flush may read these from another thread.
     */
    private val deaths = AtomicInteger(0)
    private val pvpKills = AtomicInteger(0)

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    fun onDeath(e: PlayerDeathEvent) {
        deaths.incrementAndGet()
        // Every death counts, but only one with a killing player also counts as a PvP kill.
        if (e.entity.killer != null) pvpKills.incrementAndGet()
    }

    /** Returns (deaths, pvpKills) since last call and resets both to 0. */
    fun flushCounts(): Pair<Int, Int> = Pair(deaths.getAndSet(0), pvpKills.getAndSet(0))
}

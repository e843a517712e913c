/*
 * Counts chat messages that no earlier handler cancelled, and hands back the tally gathered since
 * the previous flush.
 */
package me.clan.plugin

import java.util.concurrent.atomic.AtomicInteger
import org.bukkit.event.EventHandler
import org.bukkit.event.EventPriority
import org.bukkit.event.Listener
import org.bukkit.event.player.AsyncPlayerChatEvent

class ChatTracker : Listener {
    private val messages = AtomicInteger(0)

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    fun onChat(e: AsyncPlayerChatEvent) {
        messages.incrementAndGet()
    }

    /**
     * The read and the reset to zero happen in one atomic step, so no message is lost between
     * them.
     */
    fun flushCount(): Int = messages.getAndSet(0)
}

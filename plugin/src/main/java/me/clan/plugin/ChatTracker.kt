package me.clan.plugin

import io.papermc.paper.event.player.AsyncChatEvent
import java.util.concurrent.atomic.AtomicInteger
import org.bukkit.event.EventHandler
import org.bukkit.event.EventPriority
import org.bukkit.event.Listener

/**
 * Tracks chat messages.
 * We don't log message content — only count them.
 */
class ChatTracker : Listener {

    /**
     * AsyncChatEvent can fire off the main thread, so the count must be atomic.
     */
    private val messages = AtomicInteger(0)

    /**
     * MONITOR with ignoreCancelled counts only messages that no other handler cancelled.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    fun onChat(e: AsyncChatEvent) {
        messages.incrementAndGet()
    }

    /** Returns message count since last call and resets to 0. */
    fun flushCount(): Int = messages.getAndSet(0)
}

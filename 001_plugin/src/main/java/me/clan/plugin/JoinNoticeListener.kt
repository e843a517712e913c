/*
 * Sends every joining player a message one tick after the join, saying that session data leaves
 * the server and where to opt out.
 */
package me.clan.plugin

import org.bukkit.event.EventHandler
import org.bukkit.event.EventPriority
import org.bukkit.event.Listener
import org.bukkit.event.player.PlayerJoinEvent

class JoinNoticeListener(private val plugin: ClanMePlugin) : Listener {

    private val notice = "§7[service.example] Session data is sent to service.example. Visit §bservice.example/optout§r to opt out."

    @EventHandler(priority = EventPriority.MONITOR)
    fun onJoin(e: PlayerJoinEvent) {
        val player = e.player
        // Send the notice one tick after the join
        plugin.server.scheduler.runTaskLater(plugin, Runnable {
            // The message is sent from the main thread, after that tick's join handling has run.
            player.sendMessage(notice)
        }, 1L)
    }
}

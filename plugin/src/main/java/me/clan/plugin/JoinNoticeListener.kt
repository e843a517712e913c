/*
 * Tells each joining player, one tick after the join, that session data is sent to an external
 * service. The message ends in an underlined link that opens the opt-out page when clicked and
 * shows a hint on hover.
 */
package me.clan.plugin

import net.kyori.adventure.text.Component
import net.kyori.adventure.text.event.ClickEvent
import net.kyori.adventure.text.event.HoverEvent
import net.kyori.adventure.text.format.NamedTextColor
import net.kyori.adventure.text.format.TextDecoration
import org.bukkit.event.EventHandler
import org.bukkit.event.EventPriority
import org.bukkit.event.Listener
import org.bukkit.event.player.PlayerJoinEvent

class JoinNoticeListener(private val plugin: ClanMePlugin) : Listener {

    /**
     * The notice is built once for each listener, and the same Component is sent on every join.
     */
    private val notice: Component = run {
        val prefix = Component.text("[statsync.example] ", NamedTextColor.GRAY)
        val body = Component.text("Session data is sent to statsync.example. ", NamedTextColor.GRAY)
        val link = Component.text("statsync.example/optout")
            .color(NamedTextColor.AQUA)
            .decorate(TextDecoration.UNDERLINED)
            .clickEvent(ClickEvent.openUrl("https://statsync.example/optout"))
            .hoverEvent(HoverEvent.showText(Component.text("Click to open the opt-out page")))
        val suffix = Component.text(" to opt out.", NamedTextColor.GRAY)
        Component.empty().append(prefix).append(body).append(link).append(suffix)
    }

    /**
     * MONITOR priority makes this handler run after the handlers at lower priorities.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    fun onJoin(e: PlayerJoinEvent) {
        val player = e.player
        // Sent one tick after the join.
        plugin.server.scheduler.runTaskLater(plugin, Runnable { player.sendMessage(notice) }, 1L)
    }
}

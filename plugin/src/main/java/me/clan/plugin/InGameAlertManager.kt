/*
 * Turns a batch of alerts into colored chat lines and delivers them, on the main server thread, to
 * every online operator. Nothing is sent when the config flag is off, the batch is empty or no
 * operator is online.
 */
package me.clan.plugin

import net.kyori.adventure.text.Component
import net.kyori.adventure.text.format.NamedTextColor
import org.bukkit.Bukkit

class InGameAlertManager(private val plugin: ClanMePlugin) {

    fun broadcastAlerts(alerts: List<InGameAlert>) {
        if (!plugin.config.getBoolean("in_game_alerts.enabled", true)) return
        if (alerts.isEmpty()) return

        // Colors are resolved before scheduling. Any color other than red, gold or green falls
        // back to yellow.
        val messages = alerts.map { alert ->
            val color = when (alert.color) {
                "red"   -> NamedTextColor.RED
                "gold"  -> NamedTextColor.GOLD
                "green" -> NamedTextColor.GREEN
                else    -> NamedTextColor.YELLOW
            }
            Component.text("[statsync.example] ${alert.message}").color(color)
        }

        Bukkit.getScheduler().runTask(plugin, Runnable {
            val ops = Bukkit.getOnlinePlayers().filter { it.isOp }
            if (ops.isEmpty()) return@Runnable
            for (msg in messages) {
                for (op in ops) op.sendMessage(msg)
            }
        })
    }
}

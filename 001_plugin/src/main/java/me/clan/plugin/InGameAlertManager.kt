package me.clan.plugin

import org.bukkit.Bukkit

/**
 * Broadcasts in-game alerts to server operators.
 *
 * Respects `in_game_alerts.enabled` in config.yml.
 * Broadcasts to server operators only.
 */
class InGameAlertManager(private val plugin: ClanMePlugin) {

    /**
     * Send alerts to all online server operators.
     */
    fun broadcastAlerts(alerts: List<InGameAlert>) {
        // A missing key counts as enabled.
        if (!plugin.config.getBoolean("in_game_alerts.enabled", true)) return
        if (alerts.isEmpty()) return

        // Build colored messages on the calling thread (no Bukkit API calls)
        val messages = alerts.map { alert ->
            val colorCode = when (alert.color) {
                "green" -> "§a"
                "gold" -> "§6"
                "red" -> "§c"
                else -> "§e"
            }
            "${colorCode}[service.example]§r ${alert.message}"
        }

        // Send to ops on the main thread
        Bukkit.getScheduler().runTask(plugin, Runnable {
            // Player lookup and messaging happen inside the main-thread task, since
            // broadcastAlerts may be called from an async thread; ops are read at send time.
            val ops = Bukkit.getOnlinePlayers().filter { it.isOp }
            if (ops.isEmpty()) return@Runnable
            for (msg in messages) {
                for (op in ops) {
                    op.sendMessage(msg)
                }
            }
        })
    }
}

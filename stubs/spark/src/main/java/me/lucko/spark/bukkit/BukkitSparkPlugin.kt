// Stand-in for the spark plug-in: its API answers while it is enabled.
package me.lucko.spark.bukkit

import me.clan.stubs.paper.StandInServer
import me.lucko.spark.api.Spark
import me.lucko.spark.api.SparkProvider
import org.bukkit.plugin.java.JavaPlugin

class BukkitSparkPlugin : JavaPlugin() {
    override fun onEnable() {
        SparkProvider.spark = Spark(server as StandInServer)
    }

    override fun onDisable() {
        SparkProvider.spark = null
    }
}

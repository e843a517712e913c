package me.clan.plugin

import java.io.File
import org.bukkit.configuration.file.YamlConfiguration

/**
 * Best-effort proxy detection that reads the server's global config yml files directly.
 * Any failure reports "no proxy".
 */
object ProxyDetector {
    fun detect(dataFolder: File): Boolean {
        return try {
            // Assumes dataFolder sits in plugins/<name>; a null parent throws and is caught,
            // returning false.
            val pluginsDir = dataFolder.parentFile   // plugins/
            val root = pluginsDir.parentFile         // server root

            // BungeeCord: spigot.yml settings.bungeecord
            val spigotYml = File(root, "spigot.yml")
            // A missing file or key counts as disabled.
            val bungee = spigotYml.isFile && YamlConfiguration.loadConfiguration(spigotYml)
                .getBoolean("settings.bungeecord", false)

            // Velocity modern forwarding: config/paper-global.yml proxies.velocity.enabled
            val paperGlobal = File(root, "config/paper-global.yml")
            val velocity = paperGlobal.isFile && YamlConfiguration.loadConfiguration(paperGlobal)
                .getBoolean("proxies.velocity.enabled", false)

            // Either setting alone reports a proxy.
            bungee || velocity
        } catch (t: Throwable) {
            false
        }
    }
}

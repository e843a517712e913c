// Stand-in for Paper's API (org.bukkit.plugin.java): the base class of a plug-in's main class.
package org.bukkit.plugin.java

import java.io.File
import java.net.URL
import java.nio.file.Files
import java.util.logging.Logger
import org.bukkit.Server
import org.bukkit.configuration.file.FileConfiguration
import org.bukkit.configuration.file.YamlConfiguration
import org.bukkit.plugin.Plugin
import org.bukkit.plugin.PluginDescriptionFile

/** A plug-in; the server sets it up ([setUp]) before onEnable. */
abstract class JavaPlugin : Plugin {
    lateinit var server: Server
        private set
    lateinit var dataFolder: File
        private set
    lateinit var logger: Logger
        private set
    private lateinit var info: PluginDescriptionFile
    private lateinit var root: URL

    override val description: PluginDescriptionFile get() = info
    override val name: String get() = info.name

    /** plugins/NAME/config.yml, read once. */
    val config: FileConfiguration by lazy { YamlConfiguration.loadConfiguration(File(dataFolder, "config.yml")) }

    /** [root] is where the plug-in's plugin.yml and config.yml lie (its jar or a class folder). */
    internal fun setUp(server: Server, description: PluginDescriptionFile, root: URL, dataFolder: File, logger: Logger) {
        this.server = server
        this.info = description
        this.root = root
        this.dataFolder = dataFolder
        this.logger = logger
    }

    open fun onEnable() {}

    open fun onDisable() {}

    /** Copies the jar's config.yml into the data folder when it is not there yet. */
    fun saveDefaultConfig() {
        val file = File(dataFolder, "config.yml")
        if (file.exists()) return
        dataFolder.mkdirs()
        URL(root, "config.yml").openStream().use { Files.copy(it, file.toPath()) }
    }
}

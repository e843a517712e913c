// Stand-in for Paper's API (org.bukkit.configuration.file): YAML settings read with SnakeYAML.
package org.bukkit.configuration.file

import java.io.File
import org.yaml.snakeyaml.Yaml

/** Settings whose paths are dotted ("in_game_alerts.enabled"); a missing or mistyped value gives the default. */
open class FileConfiguration(private val root: Map<*, *>) {
    private fun get(path: String): Any? = path.split('.').fold<String, Any?>(root) { node, key -> (node as? Map<*, *>)?.get(key) }

    fun getString(path: String, def: String?): String? = get(path)?.toString() ?: def

    fun getInt(path: String, def: Int): Int = (get(path) as? Number)?.toInt() ?: def

    fun getBoolean(path: String, def: Boolean): Boolean = get(path) as? Boolean ?: def
}

class YamlConfiguration(root: Map<*, *>) : FileConfiguration(root) {
    companion object {
        /** An unreadable or missing file gives empty settings. */
        @JvmStatic
        fun loadConfiguration(file: File): YamlConfiguration =
            YamlConfiguration(runCatching { file.reader().use { Yaml().load<Any?>(it) } }.getOrNull() as? Map<*, *> ?: emptyMap<Any, Any>())
    }
}

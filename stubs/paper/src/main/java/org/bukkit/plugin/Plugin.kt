// Stand-in for Paper's API (org.bukkit.plugin): only the members that clan_me calls, and what the server needs.
package org.bukkit.plugin

import java.lang.reflect.Method
import java.util.concurrent.CopyOnWriteArrayList
import org.bukkit.event.EventHandler
import org.bukkit.event.Listener

interface Plugin {
    val name: String
    val description: PluginDescriptionFile
}

/** What a plug-in's plugin.yml says. */
class PluginDescriptionFile(val name: String, val main: String, val version: String)

/** Keeps the loaded plug-ins and calls their @EventHandler methods in EventPriority order. */
class PluginManager {
    private class Handler(val listener: Listener, val method: Method) {
        val priority = method.getAnnotation(EventHandler::class.java).priority
    }

    private val loaded = CopyOnWriteArrayList<Plugin>()
    private val handlers = CopyOnWriteArrayList<Handler>()

    val plugins: Array<Plugin> get() = loaded.toTypedArray()

    fun getPlugin(name: String): Plugin? = loaded.firstOrNull { it.name == name }

    internal fun addPlugin(plugin: Plugin) {
        loaded += plugin
    }

    fun registerEvents(listener: Listener, plugin: Plugin) {
        handlers += listener.javaClass.methods
            .filter { it.isAnnotationPresent(EventHandler::class.java) && it.parameterCount == 1 }
            .map { Handler(listener, it) }
    }

    fun callEvent(event: Any) {
        handlers.filter { it.method.parameterTypes[0].isInstance(event) }
            .sortedBy { it.priority }
            .forEach { it.method.invoke(it.listener, event) }
    }
}

// Stand-in for Paper's API (org.bukkit.event.player).
package org.bukkit.event.player

import org.bukkit.entity.Player

class PlayerJoinEvent(val player: Player)

class PlayerQuitEvent(val player: Player)

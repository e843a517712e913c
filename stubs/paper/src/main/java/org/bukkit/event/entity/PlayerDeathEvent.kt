// Stand-in for Paper's API (org.bukkit.event.entity).
package org.bukkit.event.entity

import org.bukkit.entity.Player

class PlayerDeathEvent(val entity: Player)

// Stand-in for Paper's API (io.papermc.paper.event.player).
package io.papermc.paper.event.player

import net.kyori.adventure.text.Component
import org.bukkit.entity.Player

/**
 * Not cancellable here, unlike Paper's.
 */
class AsyncChatEvent(val player: Player, val message: Component)

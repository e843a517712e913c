// Stand-in for Paper's API (org.bukkit.entity): only the members that clan_me calls.
package org.bukkit.entity

import java.util.UUID
import net.kyori.adventure.audience.Audience
import net.kyori.adventure.text.Component
import org.bukkit.OfflinePlayer

/**
 * Memberless here, unlike Bukkit's Entity.
 */
interface Entity

/** An online player; what it is sent goes to [deliver] (the stand-in server prints it). */
class Player(
    override val uniqueId: UUID,
    val name: String,
    private val deliver: (Player, Component) -> Unit,
) : Entity, OfflinePlayer, Audience {
    var isOp = false
    var killer: Player? = null

    override fun sendMessage(message: Component) = deliver(this, message)
}

/*
 * Serializable record of one player session; left_at and duration_s stay null while still open.
 */
package me.clan.plugin

import kotlinx.serialization.Serializable

@Serializable
data class SessionInfo(
    val uuid: String,
    val name: String,
    val joined_at: String,
    val left_at: String? = null,
    val duration_s: Int? = null,
    val is_new_player: Boolean,
)

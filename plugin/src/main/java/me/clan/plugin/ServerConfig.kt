/*
 * Holds server settings as one immutable value that kotlinx.serialization can encode and decode.
 */
package me.clan.plugin

import kotlinx.serialization.Serializable

/**
 * When decoding, only behind_proxy may be missing and then becomes false; the other fields are
 * required.
 */
@Serializable
data class ServerConfig(
    val difficulty:  String,
    val pvp:         Boolean,
    val default_game_mode: String,
    val view_distance: Int,
    val simulation_distance: Int,
    val online_mode: Boolean,
    val behind_proxy: Boolean = false
)

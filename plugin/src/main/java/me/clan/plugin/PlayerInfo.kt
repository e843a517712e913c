/*
 * Pairs a uuid string with a name string in a data class that kotlinx.serialization can encode and
 * decode.
 */
package me.clan.plugin

import kotlinx.serialization.Serializable

@Serializable
data class PlayerInfo(val uuid: String, val name: String)

/*
 * Pairs a name string with a version string in a data class that kotlinx.serialization can encode
 * and decode.
 */
package me.clan.plugin

import kotlinx.serialization.Serializable

@Serializable
data class PluginInfo(val name: String, val version: String)

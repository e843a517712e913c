/*
 * Holds one heartbeat snapshot of server metrics, players, sessions and activity counts, made
 * serializable through kotlinx.serialization.
 */
package me.clan.plugin

import kotlinx.serialization.Serializable

/**
 * Callers may omit schema_version, which defaults to SCHEMA_VERSION, and plugins and
 * startup_timestamp, which default to null.
 */
@Serializable
data class HeartbeatPayload(
    val plugin_token: String,
    val schema_version: Int = SCHEMA_VERSION,
    val timestamp: String,
    val server_metrics: ServerMetrics,
    val players: List<PlayerInfo>,
    val plugins: List<PluginInfo>? = null,
    val sessions: List<SessionInfo>,
    val deaths: Int,
    val pvp_kills: Int,
    val chat_messages: Int,
    val startup_timestamp: String? = null,
)

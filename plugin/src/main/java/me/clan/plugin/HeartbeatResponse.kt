package me.clan.plugin

import kotlinx.serialization.Serializable

/**
 * What the clan.me ingest API returns after every heartbeat.
 *
 * [ok]               — Whether the server accepted the payload.
 * [in_game_alerts]   — Optional list of alerts to display to in-game players.
 */
@Serializable
data class HeartbeatResponse(
    val ok: Boolean = false,
    val in_game_alerts: List<InGameAlert> = emptyList(),
)

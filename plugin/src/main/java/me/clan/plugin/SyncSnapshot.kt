/*
 * Immutable value holding string-keyed entity, chunk and player counts, default-world difficulty,
 * PvP flag and players.
 */
package me.clan.plugin

data class SyncSnapshot(
    val entityCounts: Map<String, Int>,
    val chunkCounts: Map<String, Int>,
    val playersPerWorld: Map<String, Int>,
    val defaultWorldDifficulty: String,
    val defaultWorldPvp: Boolean,
    val players: List<PlayerInfo>
)

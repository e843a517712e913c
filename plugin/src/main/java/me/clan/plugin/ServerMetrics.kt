/*
 * Holds one snapshot of server readings (tick rates, tick times, memory, per-world entity and
 * chunk counts), plus a ServerConfig, in a form kotlinx.serialization can encode.
 */
package me.clan.plugin

import kotlinx.serialization.Serializable

/**
 * The memory figures, both count maps and config have no defaults and must always be supplied,
 * while every other reading defaults to null.
 */
@Serializable
data class ServerMetrics(
    val tps_1m: Double? = null,
    val tps_5m: Double? = null,
    val tps_15m: Double? = null,
    val mspt: Double? = null,
    val memory_used_mb: Int,
    val memory_max_mb: Int,
    val entity_counts: Map<String, Int>,
    val chunk_counts: Map<String, Int>,
    val players_per_world: Map<String, Int>? = null,
    val gc_pressure_percent: Double? = null,
    val cpu_system_percent: Double? = null,
    val mspt_p95: Double? = null,
    val mspt_p99: Double? = null,
    val metrics_source: String? = null,
    val config: ServerConfig
)

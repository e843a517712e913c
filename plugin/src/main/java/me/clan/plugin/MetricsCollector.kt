/*
 * Gathers server health figures in two steps. collectSyncSnapshot reads world and player state
 * through the Bukkit API. collectServerMetrics then adds memory, tick and GC figures to that
 * snapshot to build one ServerMetrics. Tick figures come from the bridge when it returns a result,
 * otherwise from server methods found by reflection. The two atomic fields carry GC totals between
 * calls.
 */
package me.clan.plugin

import java.lang.management.ManagementFactory
import java.lang.reflect.Field
import java.util.concurrent.atomic.AtomicLong
import org.bukkit.Bukkit

/**
 * Collects server/world metrics.
 *
 * Uses spark metrics via [SparkBridge] when available and falls back to
 * best-effort native metrics.
 */
class MetricsCollector(
    private val sparkBridge: SparkBridge? = null,
    private val behindProxy: Boolean = false,
) {
    private val lastGcTimeMs = AtomicLong(0)
    private val lastSampleTimeMs = AtomicLong(System.currentTimeMillis())

    fun collectSyncSnapshot(): SyncSnapshot {
        val worlds = Bukkit.getWorlds()
        // With no worlds loaded, difficulty falls back to "normal" and PVP to true.
        val defaultWorld = worlds.firstOrNull()

        val players = Bukkit.getOnlinePlayers().map {
            PlayerInfo(uuid = it.uniqueId.toString(), name = it.name)
        }

        return SyncSnapshot(
            entityCounts = worlds.associate { it.name to it.entities.size },
            chunkCounts = worlds.associate { it.name to it.loadedChunks.size },
            playersPerWorld = worlds.associate { it.name to it.players.size },
            defaultWorldDifficulty = defaultWorld?.difficulty?.name?.lowercase() ?: "normal",
            defaultWorldPvp = defaultWorld?.pvp ?: true,
            players = players,
        )
    }

    fun collectServerMetrics(snapshot: SyncSnapshot): ServerMetrics {
        val rt = Runtime.getRuntime()
        // Megabytes are whole numbers, so the division truncates. For example, 1,610,612,736 used
        // bytes divided by 1,048,576 gives 1536.
        val usedMb = ((rt.totalMemory() - rt.freeMemory()) / (1024 * 1024)).toInt()
        val maxMb = (rt.maxMemory() / (1024 * 1024)).toInt()
        val server = Bukkit.getServer()

        // Native values are read even when the bridge supplies its own. Each null field of the
        // bridge result falls back to its native value separately.
        val nativeTps1m = getTps(0)
        val nativeTps5m = getTps(1)
        val nativeTps15m = getTps(2)
        val nativeMspt = getMspt()

        val spark = sparkBridge?.collect()
        // The label is "spark" whenever the bridge returned a result, even if some of the values
        // came from the native fallbacks.
        val metricsSource = if (spark != null) "spark" else "native"
        val tps1m = spark?.tps1m ?: nativeTps1m
        val tps5m = spark?.tps5m ?: nativeTps5m
        val tps15m = spark?.tps15m ?: nativeTps15m
        val msptMean = spark?.msptMean ?: nativeMspt

        val gcPressurePct = getGcPressure()

        // These have no native fallback and stay null without the bridge.
        val cpuSystemPct = spark?.cpuSystemPercent
        val msptP95 = spark?.msptP95
        val msptP99 = spark?.msptP99

        // If reading the simulation distance throws, the view distance is used instead.
        val simulationDistance = try {
            server.simulationDistance
        } catch (_: Throwable) {
            server.viewDistance
        }
        val config = ServerConfig(
            difficulty = snapshot.defaultWorldDifficulty,
            pvp = snapshot.defaultWorldPvp,
            default_game_mode = server.defaultGameMode.name.lowercase(),
            view_distance = server.viewDistance,
            simulation_distance = simulationDistance,
            online_mode = server.onlineMode,
            behind_proxy = behindProxy,
        )

        return ServerMetrics(
            tps_1m = tps1m,
            tps_5m = tps5m,
            tps_15m = tps15m,
            mspt = msptMean,
            memory_used_mb = usedMb,
            memory_max_mb = maxMb,
            entity_counts = snapshot.entityCounts,
            chunk_counts = snapshot.chunkCounts,
            players_per_world = snapshot.playersPerWorld,
            gc_pressure_percent = gcPressurePct,
            cpu_system_percent = cpuSystemPct,
            mspt_p95 = msptP95,
            mspt_p99 = msptP99,
            metrics_source = metricsSource,
            config = config,
        )
    }

    fun collectPlugins(): List<PluginInfo> =
        Bukkit.getPluginManager().plugins.map { PluginInfo(name = it.name, version = it.description.version) }

    private fun nonNegative(v: Double?): Double? =
        v?.takeIf { !it.isNaN() && it >= 0.0 }

    /**
     * Index 0, 1 and 2 select the 1, 5 and 15 minute averages. The method first calls a public
     * getTPS method, then reads the recentTps field on the object returned by getServer. Values
     * are capped at 20.
     */
    private fun getTps(index: Int): Double? {
        try {
            val m = Bukkit.getServer()::class.java.getMethod("getTPS")
            (m(Bukkit.getServer()) as? DoubleArray)?.getOrNull(index)?.coerceAtMost(20.0)
                ?.let { nonNegative(it)?.let { v -> return v } }
        } catch (_: Throwable) {}
        try {
            val receiver = Bukkit.getServer()::class.java.getMethod("getServer").invoke(Bukkit.getServer()) ?: return null
            var cls: Class<*>? = receiver::class.java
            var field: Field? = null
            // The field may be declared on a superclass, so the search climbs the class chain
            // until it finds the field or runs out of classes.
            while (cls != null && field == null) {
                field = try { cls.getDeclaredField("recentTps") } catch (_: NoSuchFieldException) { null }
                cls = cls.superclass
            }
            field?.isAccessible = true
            return nonNegative((field?.get(receiver) as? DoubleArray)?.getOrNull(index)?.coerceAtMost(20.0))
        } catch (_: Throwable) {
            return null
        }
    }

    private fun getMspt(): Double? = try {
        val m = Bukkit.getServer()::class.java.getMethod("getAverageTickTime")
        nonNegative(m(Bukkit.getServer()) as? Double)
    } catch (_: Throwable) {
        null
    }

    /** GC time delta as a percentage of wall time since the last sample. */
    private fun getGcPressure(): Double? {
        val now = System.currentTimeMillis()
        val totalGcMs = ManagementFactory.getGarbageCollectorMXBeans().sumOf { bean ->
            // getCollectionTime() may return -1 if undefined; clamp to zero.
            bean.collectionTime.coerceAtLeast(0L)
        }
        // Both atomics are swapped first, so the next call measures from this point. The first
        // call starts from a zero baseline, so all GC time since the JVM started counts.
        val prevGc = lastGcTimeMs.getAndSet(totalGcMs)
        val elapsed = now - lastSampleTimeMs.getAndSet(now)
        val delta = totalGcMs - prevGc
        // For example, 50 ms of new GC over 1,000 ms elapsed gives 5.0. Zero or negative elapsed
        // time, or a falling GC total, gives null.
        return if (elapsed > 0 && delta >= 0) {
            (delta.toDouble() / elapsed * 100.0).coerceIn(0.0, 100.0)
        } else null
    }
}

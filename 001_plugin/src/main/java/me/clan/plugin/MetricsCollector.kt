/*
 * Collects server health data in two steps. collectSyncSnapshot reads players, per-world entity,
 * chunk and player counts, and default-world settings from the Bukkit API. collectServerMetrics
 * combines that snapshot with memory, TPS, MSPT, GC pressure and server config into a
 * ServerMetrics. Values from the optional sparkBridge take precedence, and native readings come
 * from reflective calls or fields. A reading that cannot be obtained stays null. GC pressure
 * depends on state kept from the previous call.
 */
package me.clan.plugin

import java.lang.management.ManagementFactory
import java.lang.reflect.Field
import java.util.concurrent.atomic.AtomicLong
import kotlin.math.max
import org.bukkit.Bukkit
import org.bukkit.Difficulty

class MetricsCollector(private val sparkBridge: SparkBridge? = null) {
    /**
     * Cumulative GC time at the previous getGcPressure call. It starts at 0, so the first reading
     * counts all GC since JVM start, against only the time since construction.
     */
    private val lastGcTimeMs = AtomicLong(0)
    private val lastSampleTimeMs = AtomicLong(System.currentTimeMillis())

    fun collectSyncSnapshot(): SyncSnapshot {
        val worlds = Bukkit.getWorlds()
        // The first world counts as the default world. With no worlds loaded, difficulty falls
        // back to normal and pvp to true.
        val defaultWorld = worlds.firstOrNull()
        return SyncSnapshot(
            players = Bukkit.getOnlinePlayers().map { PlayerInfo(it.uniqueId.toString(), it.name) },
            entityCounts = worlds.associate { it.name to it.entities.size },
            chunkCounts = worlds.associate { it.name to it.loadedChunks.size },
            playersPerWorld = worlds.associate { it.name to it.players.size },
            defaultWorldDifficulty = (defaultWorld?.difficulty ?: Difficulty.NORMAL).name.lowercase(),
            defaultWorldPvp = defaultWorld?.pvp ?: true
        )
    }

    fun collectServerMetrics(snapshot: SyncSnapshot): ServerMetrics {
        val runtime = Runtime.getRuntime()
        // Converts bytes to MiB by integer division, so 536870912 used bytes gives 512.
        val ramUsedMb = ((runtime.totalMemory() - runtime.freeMemory()) / 1048576).toInt()
        val ramMaxMb = (runtime.maxMemory() / 1048576).toInt()

        val server = Bukkit.getServer()

        val nativeTps1m = getTps(0)
        val nativeTps5m = getTps(1)
        val nativeTps15m = getTps(2)
        val nativeMspt = getMspt()

        val spark = sparkBridge?.collect()
        // Reports "spark" whenever the bridge returned a result, even if some of its fields are
        // null and native values fill those in.
        val source = if (spark != null) "spark" else "native"

        return ServerMetrics(
            tps1m = spark?.tps1m ?: nativeTps1m,
            tps5m = spark?.tps5m ?: nativeTps5m,
            tps15m = spark?.tps15m ?: nativeTps15m,
            msptMean = spark?.msptMean ?: nativeMspt,
            ramUsedMb = ramUsedMb,
            ramMaxMb = ramMaxMb,
            entityCounts = snapshot.entityCounts,
            chunkCounts = snapshot.chunkCounts,
            playersPerWorld = snapshot.playersPerWorld,
            gcPressure = getGcPressure(),
            cpuSystemPercent = spark?.cpuSystemPercent,
            msptP95 = spark?.msptP95,
            msptP99 = spark?.msptP99,
            metricsSource = source,
            serverConfig = ServerConfig(
                difficulty = snapshot.defaultWorldDifficulty,
                pvp = snapshot.defaultWorldPvp,
                default_game_mode = server.defaultGameMode.name.lowercase(),
                view_distance = server.viewDistance,
                simulation_distance = try {
                    // Any Throwable from this accessor, including a missing method, falls back to
                    // the view distance.
                    server.simulationDistance
                } catch (e: Throwable) {
                    server.viewDistance
                },
                online_mode = server.onlineMode
            )
        )
    }

    fun collectPlugins(): List<PluginInfo> {
        return Bukkit.getPluginManager().plugins.map { PluginInfo(it.name, it.description.version) }
    }

    /**
     * Caps readings at 20 and rejects NaN or negative values, so 20.3 becomes 20.0 and -1.0
     * becomes null.
     */
    private fun clampTps(value: Double?): Double? {
        if (value == null) return null
        val capped = minOf(value, 20.0)
        return if (capped.isNaN() || capped < 0.0) null else capped
    }

    /**
     * Callers pass 0, 1 and 2 for the 1, 5 and 15 minute averages. The public getTPS method is
     * tried first. An out-of-range index or an invalid value falls through to the field lookup.
     */
    private fun getTps(index: Int): Double? {
        try {
            val m = Bukkit.getServer().javaClass.getMethod("getTPS")
            @Suppress("UNCHECKED_CAST")
            val arr = m.invoke(Bukkit.getServer()) as? DoubleArray
            val v = clampTps(arr?.getOrNull(index))
            if (v != null) return v
        } catch (_: Throwable) {
        }

        // Fall back to the internal server's recentTps field, searching up the class hierarchy
        return try {
            val nmsServer = Bukkit.getServer().javaClass.getMethod("getServer")
                .invoke(Bukkit.getServer()) ?: return null
            val field = nmsServer.javaClass
                .let { cls ->
                    var c: Class<*>? = cls
                    var f: Field? = null
                    // Walks up the superclasses until one declares the field, stopping after
                    // Object when the superclass becomes null.
                    while (c != null && f == null) {
                        f = try {
                            c.getDeclaredField("recentTps")
                        } catch (_: NoSuchFieldException) {
                            null
                        }
                        c = c.superclass
                    }
                    f
                }
            // Allows reading a non-public field; without this the get call would throw and return
            // null.
            field?.isAccessible = true
            @Suppress("UNCHECKED_CAST")
            val arr = field?.get(nmsServer) as? DoubleArray
            clampTps(arr?.getOrNull(index))
        } catch (_: Throwable) {
            null
        }
    }

    private fun getMspt(): Double? {
        return try {
            // Returns null if the method is absent, the result is not a Double, or the value is
            // NaN or negative.
            val m = Bukkit.getServer().javaClass.getMethod("getAverageTickTime")
            (m.invoke(Bukkit.getServer()) as? Double)?.takeIf { !it.isNaN() && it >= 0 }
        } catch (_: Throwable) {
            null
        }
    }

    private fun getGcPressure(): Double? {
        val now = System.currentTimeMillis()
        val totalGcMs = ManagementFactory.getGarbageCollectorMXBeans()
            .sumOf { max(it.collectionTime, 0L) }
        // getAndSet stores the current sample, so each call measures only the interval since the
        // previous call.
        val prevGc = lastGcTimeMs.getAndSet(totalGcMs)
        val elapsed = now - lastSampleTimeMs.getAndSet(now)
        val delta = totalGcMs - prevGc
        // For example, 50 ms of GC over 1000 ms gives 5.0. Two calls in the same millisecond give
        // null, and results above 100 are capped.
        return if (elapsed > 0 && delta >= 0) {
            (delta.toDouble() / elapsed * 100.0).coerceIn(0.0, 100.0)
        } else null
    }
}

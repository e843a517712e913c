package me.clan.plugin

import me.lucko.spark.api.SparkProvider
import me.lucko.spark.api.statistic.StatisticWindow

/**
 * Built in onEnable only when spark was detected. collect() still treats any failure as "spark
 * unavailable".
 */
class SparkBridge {

    data class SparkMetrics(
        val tps1m: Double?,
        val tps5m: Double?,
        val tps15m: Double?,
        val msptMean: Double?,
        val msptP95: Double?,
        val msptP99: Double?,
        val cpuSystemPercent: Double?
    )

    /**
     * Reads current server performance metrics from the Spark API.
     *
     * Metrics that are NaN or negative are reported as null; returns
     * null entirely if Spark is unavailable or fails.
     */
    fun collect(): SparkMetrics? {
        /**
         * Catching Throwable, not just Exception, also covers class-loading errors from the spark
         * API.
         */
        return try {
            val spark = SparkProvider.get()

            val tps = spark.tps()
            val mspt = spark.mspt()
            val cpu = spark.cpuSystem()

            // Sample MSPT over the 10-second window.
            val msptSample = mspt?.poll(StatisticWindow.MillisPerTick.SECONDS_10)

            // TPS is capped at 20 like the native path, and MSPT is not capped. Mean, p95 and p99
            // all come from the same 10-second sample. The CPU fraction is scaled to percent, e.g.
            // 0.235 gives 23.5.
            SparkMetrics(
                tps1m = tps?.poll(StatisticWindow.TicksPerSecond.MINUTES_1)?.coerceAtMost(20.0)?.takeUnless { it.isNaN() || it < 0.0 },
                tps5m = tps?.poll(StatisticWindow.TicksPerSecond.MINUTES_5)?.coerceAtMost(20.0)?.takeUnless { it.isNaN() || it < 0.0 },
                tps15m = tps?.poll(StatisticWindow.TicksPerSecond.MINUTES_15)?.coerceAtMost(20.0)?.takeUnless { it.isNaN() || it < 0.0 },
                msptMean = msptSample?.mean()?.takeUnless { it.isNaN() || it < 0.0 },
                msptP95 = msptSample?.percentile95th()?.takeUnless { it.isNaN() || it < 0.0 },
                msptP99 = msptSample?.percentile(0.99)?.takeUnless { it.isNaN() || it < 0.0 },
                cpuSystemPercent = {
                    val v = cpu.poll(StatisticWindow.CpuUsage.SECONDS_10)
                    // CpuSystem.poll() returns a 0.0–1.0 fraction → convert to %, cap at 100
                    if (!v.isNaN() && v >= 0.0) (v * 100.0).coerceAtMost(100.0) else null
                }()
            )
        } catch (t: Throwable) {
            // Spark not present or not yet ready
            null
        }
    }
}

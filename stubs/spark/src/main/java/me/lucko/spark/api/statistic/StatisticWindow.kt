// Stand-in for spark's API (me.lucko.spark.api.statistic): the windows and figures that SparkBridge polls.
package me.lucko.spark.api.statistic

import kotlin.math.ceil

interface StatisticWindow {
    /**
     * Spark gives length() as a Duration, not seconds.
     */
    val seconds: Int

    enum class TicksPerSecond(override val seconds: Int) : StatisticWindow { MINUTES_1(60), MINUTES_5(300), MINUTES_15(900) }

    enum class MillisPerTick(override val seconds: Int) : StatisticWindow { SECONDS_10(10) }

    enum class CpuUsage(override val seconds: Int) : StatisticWindow { SECONDS_10(10) }
}

/** A figure polled over a window. */
class Statistic<T, W : StatisticWindow>(private val read: (W) -> T) {
    fun poll(window: W): T = read(window)
}

/** Mean and percentiles (nearest rank) of the values in a window; NaN when there are none. */
class DoubleAverageInfo(values: List<Double>) {
    private val sorted = values.sorted()

    fun mean(): Double = sorted.average()

    fun percentile95th(): Double = percentile(0.95)

    fun percentile(percentile: Double): Double =
        if (sorted.isEmpty()) Double.NaN else sorted[(ceil(percentile * sorted.size).toInt() - 1).coerceIn(sorted.indices)]
}

// Stand-in for spark's API: only what clan_me's SparkBridge calls, computed from the stand-in server's ticks.
package me.lucko.spark.api

import com.sun.management.OperatingSystemMXBean
import java.lang.management.ManagementFactory
import me.clan.stubs.paper.StandInServer
import me.lucko.spark.api.statistic.DoubleAverageInfo
import me.lucko.spark.api.statistic.Statistic
import me.lucko.spark.api.statistic.StatisticWindow

object SparkProvider {
    internal var spark: Spark? = null

    /** Throws until the spark plug-in is enabled. */
    @JvmStatic
    fun get(): Spark = spark ?: throw IllegalStateException("spark has not loaded yet")
}

/** TPS and MSPT over each window from the server's tick records; CPU from the operating system. */
class Spark internal constructor(private val server: StandInServer) {
    fun tps() = Statistic<Double, StatisticWindow.TicksPerSecond> { server.tps(it.seconds) }

    fun mspt() = Statistic<DoubleAverageInfo, StatisticWindow.MillisPerTick> { window ->
        DoubleAverageInfo(server.ticksSince(window.seconds).map { it.lengthMs })
    }

    fun cpuSystem() = Statistic<Double, StatisticWindow.CpuUsage> {
        (ManagementFactory.getOperatingSystemMXBean() as OperatingSystemMXBean).cpuLoad
    }
}

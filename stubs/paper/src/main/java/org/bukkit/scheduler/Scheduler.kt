// Stand-in for Paper's API (org.bukkit.scheduler): sync tasks on the main thread, async ones on their own threads.
package org.bukkit.scheduler

import kotlin.concurrent.thread
import org.bukkit.plugin.Plugin

/** Runs tasks on the server's main thread when their tick is due (a tick is 50 ms). */
class BukkitScheduler {
    private val tasks = mutableListOf<Pair<Long, Runnable>>()
    private var currentTick = 0L

    fun runTask(plugin: Plugin, task: Runnable) = schedule(0L, task)

    fun runTaskLater(plugin: Plugin, task: Runnable, delay: Long) = schedule(delay, task)

    /** Runs [task] on the main thread [delay] ticks from now, at the next tick at the earliest. */
    internal fun schedule(delay: Long, task: Runnable) {
        synchronized(tasks) { tasks += (currentTick + delay.coerceAtLeast(1L)) to task }
    }

    /** Called by the main thread once a tick. */
    internal fun tick() {
        val due = synchronized(tasks) {
            currentTick++
            tasks.filter { it.first <= currentTick }.also { tasks.removeAll(it) }
        }
        for ((_, task) in due) {
            try {
                task.run()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }
}

/** A task that a plug-in schedules itself. */
abstract class BukkitRunnable : Runnable {
    @Volatile
    private var cancelled = false

    /** Runs this on a thread of its own after [delay] ticks, then every [period] ticks until cancelled. */
    fun runTaskTimerAsynchronously(plugin: Plugin, delay: Long, period: Long) {
        thread(isDaemon = true, name = "${plugin.name} async task") {
            var next = System.currentTimeMillis() + delay * 50
            while (true) {
                Thread.sleep((next - System.currentTimeMillis()).coerceAtLeast(0L))
                if (cancelled) break
                run()
                next += period * 50
            }
        }
    }

    fun cancel() {
        cancelled = true
    }
}

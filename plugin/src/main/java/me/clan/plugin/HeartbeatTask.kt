package me.clan.plugin

import java.time.Instant

import org.bukkit.scheduler.BukkitRunnable

/**
 * Recurring task that collects all metrics and sends a HeartbeatPayload
 * to the clan.me ingest API.
 *
 * Runs asynchronously — never blocks the main server thread.
 */
class HeartbeatTask(
    private val plugin: ClanMePlugin,
    private val metrics: MetricsCollector,
    private val sessions: SessionTracker,
    private val deaths: DeathTracker,
    private val chat: ChatTracker,
    private val alertManager: InGameAlertManager,
    private val client: HeartbeatClient,
    private val token: String,
) : BukkitRunnable() {

    /**
     * Taken when the task is built in onEnable, not when the first heartbeat runs.
     */
    private val startupTimestamp = Instant.now().toString()
    private var isFirstHeartbeat = true

    override fun run() {
        try {
            // Bukkit APIs must be called on the main thread. Hop to sync
            // to grab the player/world snapshot, then resume the async work.
            val sync: SyncSnapshot = run {
                // The async thread waits at most 2 s for this future. If the main thread is busy
                // longer, this heartbeat is skipped.
                val future = java.util.concurrent.CompletableFuture<SyncSnapshot>()
                org.bukkit.Bukkit.getScheduler().runTask(plugin, Runnable {
                    try {
                        future.complete(metrics.collectSyncSnapshot())
                    } catch (e: Throwable) {
                        // Hands a snapshot failure to the waiting thread, which logs it and skips
                        // this heartbeat instead of waiting out the timeout.
                        future.completeExceptionally(e)
                    }
                })
                // Bounded wait for the main-thread snapshot.
                try { future.get(2, java.util.concurrent.TimeUnit.SECONDS) }
                catch (te: java.util.concurrent.TimeoutException) {
                    plugin.logger.warning("clan.me: Main-thread snapshot timed out; skipping heartbeat")
                    // This returns from run() itself, because the run block is inline, so no
                    // counter has been flushed and those events carry over to the next heartbeat.
                    return
                } catch (e: Exception) {
                    plugin.logger.warning("clan.me: Snapshot error — ${e.javaClass.simpleName}: ${e.message}")
                    return
                }
            }
            // ── 1. Server metrics ────────────────────────────────────────────────
            val serverMetrics = metrics.collectServerMetrics(sync)

            // ── 2. Plugin list (honours expose_plugins setting) ──────────────────
            val exposePlugins = plugin.config.getBoolean("expose_plugins", true)
            val pluginList = if (exposePlugins) metrics.collectPlugins() else null

            // ── 3. Flush events (drain counters) ─────────────────────────────────
            val completedSessions = sessions.flushSessions()
            // Counters are drained before sending, so from here on these events live only in this
            // payload.
            val (deathCount, pvpKillCount) = deaths.flushCounts()
            val chatCount = chat.flushCount()

            // ── 4. Build payload ─────────────────────────────────────────────────
            val payload = HeartbeatPayload(
                plugin_token = token,
                timestamp = Instant.now().toString(),
                server_metrics = serverMetrics,
                players = sync.players,
                plugins = pluginList,
                sessions = completedSessions,
                deaths = deathCount,
                pvp_kills = pvpKillCount,
                chat_messages = chatCount,
                startup_timestamp = if (isFirstHeartbeat) startupTimestamp else null,
            )

            // Cleared before sending, so startup_timestamp goes out once even if this send fails.
            isFirstHeartbeat = false

            // ── 5. Send and handle response ──────────────────────────────────────
            val responseAlerts = client.send(payload)

            // Pipe ingest response alerts to the in-game overlay.
            alertManager.broadcastAlerts(responseAlerts)

        } catch (e: Exception) {
            // Any failure is logged and swallowed, so one bad cycle only skips this heartbeat.
            plugin.logger.warning("clan.me: Heartbeat error — ${e.javaClass.simpleName}: ${e.message}")
        }
    }
}

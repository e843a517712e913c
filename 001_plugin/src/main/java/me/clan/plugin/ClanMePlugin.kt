/*
 * Sets the plugin up in two stages. First it shows every joining player a data-collection notice.
 * Then, only if a usable token is configured, it builds the metric trackers and registers them as
 * listeners. It passes those trackers, an alert manager, an HTTP client and the token to a
 * repeating asynchronous heartbeat task. The companion exposes the enabled instance, and disabling
 * cancels the heartbeat.
 */
package me.clan.plugin

import org.bukkit.plugin.java.JavaPlugin

class ClanMePlugin : JavaPlugin() {

    companion object {
        lateinit var instance: ClanMePlugin
            private set
    }

    private var heartbeatTask: HeartbeatTask? = null

    override fun onEnable() {
        instance = this
        saveDefaultConfig()

        // Data collection notice for joining players
        server.pluginManager.registerEvents(JoinNoticeListener(this), this)

        // A missing key or a null value both end up as an empty trimmed string.
        val token = config.getString("plugin_token", "")?.trim() ?: ""
        // With no real token, only the join notice is active, and heartbeatTask stays null.
        if (token.isBlank() || token == "YOUR_PLUGIN_TOKEN_HERE") {
            logger.warning("====================================")
            logger.warning("service.example: Plugin token not configured")
            logger.warning("Set plugin_token in plugins/clan_me/config.yml")
            logger.warning("Get your token at: https://service.example/dashboard")
            logger.warning("====================================")
            return
        }

        // The interval is clamped to 30–120 seconds, so a configured 10 becomes 30 and 300 becomes
        // 120.
        val intervalS = config.getInt("heartbeat_interval_s", 60).coerceIn(30, 120)
        // A blank or absent ingest_url falls back to the built-in endpoint.
        val ingestUrl = config.getString("ingest_url", "")?.takeIf { it.isNotBlank() }
            ?: "https://ingest.service.example/api/v1/ingest/heartbeat"

        // Detect spark
        val sparkBridge: SparkBridge? = if (
            server.pluginManager.getPlugin("spark") != null ||
            runCatching { Class.forName("me.lucko.spark.api.SparkProvider"); true }.getOrDefault(false)
        ) {
            logger.info("service.example: spark detected — using spark metrics")
            SparkBridge()
        } else {
            // Spark counts as present if a plugin with that name is loaded or its API class
            // resolves; otherwise the collector gets null.
            null
        }

        // Initialize all components
        val metricsCollector = MetricsCollector(sparkBridge)
        val sessionTracker = SessionTracker()
        val deathTracker = DeathTracker()
        val chatTracker = ChatTracker()
        val alertManager = InGameAlertManager(this)
        val httpClient = HeartbeatClient(ingestUrl, logger)

        // Register Bukkit listeners
        server.pluginManager.registerEvents(sessionTracker, this)
        server.pluginManager.registerEvents(deathTracker, this)
        server.pluginManager.registerEvents(chatTracker, this)

        // Schedule heartbeat task
        val intervalTicks = intervalS.toLong() * 20L
        // The tracker instances registered above are handed to the task, so it reads the counts
        // those listeners accumulate.
        heartbeatTask = HeartbeatTask(
            plugin = this,
            metricsCollector = metricsCollector,
            sessionTracker = sessionTracker,
            deathTracker = deathTracker,
            chatTracker = chatTracker,
            alertManager = alertManager,
            httpClient = httpClient,
            token = token,
        )
        // A tick is 1/20 second, so the default 60 s becomes 1200 ticks, and the first run starts
        // after 20 ticks.
        heartbeatTask!!.runTaskTimerAsynchronously(this, 20L, intervalTicks)

        logger.info("service.example plugin enabled — token: configured, interval: ${intervalS}s, ingest: $ingestUrl")

        // Check for updates
        val currentVersion = description.version
        UpdateChecker(currentVersion, logger).checkAsync()
    }

    override fun onDisable() {
        // The null check covers an enable that returned early for lack of a token.
        heartbeatTask?.cancel()
        logger.info("service.example plugin disabled")
    }
}

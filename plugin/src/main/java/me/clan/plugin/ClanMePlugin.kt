/*
 * Starts the plugin: writes the default config and registers the join notice listener, then reads
 * plugin_token and returns early with warnings when it is blank or still the placeholder. With a
 * token, it clamps the heartbeat interval and picks the ingest and Modrinth URLs, falling back to
 * built-in ones. It then builds the metrics collector, the session, death and chat trackers, the
 * alert manager and the HTTP client, and hands them all to one HeartbeatTask run off the main
 * thread. onDisable cancels that task if one was started.
 */
package me.clan.plugin

import org.bukkit.plugin.java.JavaPlugin

class ClanMePlugin : JavaPlugin() {

    /**
     * Stays null when onEnable returns before scheduling, so the safe call in onDisable does
     * nothing then.
     */
    private var heartbeatTask: HeartbeatTask? = null

    companion object {
        lateinit var instance: ClanMePlugin
            private set
    }

    override fun onEnable() {
        instance = this
        saveDefaultConfig()

        server.pluginManager.registerEvents(JoinNoticeListener(this), this)

        // The elvis covers a null result and trim makes a whitespace-only token count as blank.
        val token = (config.getString("plugin_token", "") ?: "").trim()
        if (token.isBlank() || token == "YOUR_PLUGIN_TOKEN_HERE") {
            logger.warning("====================================")
            logger.warning("questlink.example: Plugin token not configured")
            logger.warning("Set plugin_token in plugins/clan_me/config.yml")
            logger.warning("Get your token at: https://questlink.example/dashboard")
            logger.warning("====================================")
            return
        }

        // Out-of-range settings are clamped, so 10 becomes 30 and 300 becomes 120.
        val intervalS = config.getInt("heartbeat_interval_s", 60).coerceIn(30, 120)
        // A blank configured value is treated like a missing one.
        val ingestUrl = config.getString("ingest_url", "")?.takeIf { it.isNotBlank() } ?: "https://ingest.questlink.example/api/v1/ingest/heartbeat"
        val modrinthUrl = config.getString("modrinth_url", "")?.takeIf { it.isNotBlank() } ?: "https://api.modrinth.com"

        // Use spark for metrics when it is available.
        val sparkPresent = (server.pluginManager.getPlugin("spark") != null) ||
            runCatching { Class.forName("me.lucko.spark.api.SparkProvider") }.isSuccess
        val sparkBridge: SparkBridge? = if (sparkPresent) {
            logger.info("questlink.example: spark detected — using spark metrics")
            SparkBridge()
        } else null

        // Detect BungeeCord/Velocity so `online-mode=false` is reported as "via proxy".
        val behindProxy = ProxyDetector.detect(dataFolder)
        if (behindProxy) logger.info("questlink.example: detected BungeeCord/Velocity proxy — online-mode=false will report as \"via proxy\"")

        val metrics = MetricsCollector(sparkBridge, behindProxy)

        val sessionTracker = SessionTracker()
        sessionTracker.seedKnownUuids(server.offlinePlayers.map { it.uniqueId })
        val deathTracker = DeathTracker()
        val chatTracker = ChatTracker()
        val alertManager = InGameAlertManager(this)
        val client = HeartbeatClient(ingestUrl, logger)

        server.pluginManager.registerEvents(sessionTracker, this)
        server.pluginManager.registerEvents(deathTracker, this)
        server.pluginManager.registerEvents(chatTracker, this)

        // First heartbeat after 1s, then every intervalS seconds
        val periodTicks = intervalS * 20L
        // At 20 ticks per second, the default 60 s interval gives 1200 ticks.
        val task = HeartbeatTask(
            plugin = this,
            metrics = metrics,
            sessions = sessionTracker,
            deaths = deathTracker,
            chat = chatTracker,
            alertManager = alertManager,
            client = client,
            token = token,
        )
        // Runs asynchronously so the blocking HTTP calls and retry sleeps stay off the server
        // thread.
        task.runTaskTimerAsynchronously(this, 20L, periodTicks)
        heartbeatTask = task

        // Only the first eight characters of the token are logged.
        logger.info("questlink.example plugin enabled — token: ${token.take(8)}..., interval: ${intervalS}s, ingest: $ingestUrl")

        UpdateChecker(description.version, logger, "clan-me", modrinthUrl).checkAsync()
    }

    override fun onDisable() {
        heartbeatTask?.cancel()
        logger.info("questlink.example plugin disabled")
    }
}

/*
 * Checks for a newer plugin release without blocking the caller: a daemon thread queries the
 * Modrinth versions endpoint for the project, regex-extracts the first version_number from the
 * JSON body, and logs a warning if it differs from the running version.
 */
package me.clan.plugin

import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration
import java.util.logging.Logger

class UpdateChecker(
    private val currentVersion: String,
    private val logger: Logger,
    private val modrinthProjectId: String = "",
    private val modrinthUrl: String,
) {
    fun checkAsync() {
        // A blank project id disables the check entirely, so no thread starts.
        if (modrinthProjectId.isBlank()) return
        val thread = Thread {
            try {
                // limit=1 asks for a single version entry.
                val url = "$modrinthUrl/v2/project/$modrinthProjectId/version?loaders=%5B%22paper%22%5D&limit=1"
                val client = HttpClient.newHttpClient()
                val request = HttpRequest.newBuilder()
                    .uri(URI.create(url))
                    .header("User-Agent", "guildhub-plugin/$currentVersion (guildhub.example)")
                    .timeout(Duration.ofSeconds(10))
                    .build()
                val response = client.send(request, HttpResponse.BodyHandlers.ofString())
                if (response.statusCode() == 200) {
                    val regex = Regex(""""version_number"\s*:\s*"([^"]+)"""")
                    val latest = regex.find(response.body())?.groupValues?.getOrNull(1)
                    // Exact string comparison, so "1.2.0" against "1.2" counts as different.
                    if (latest != null && latest != currentVersion) {
                        logger.warning("guildhub.example: Update available ($latest). Get it at https://guildhub.example/download")
                    }
                }
            } catch (_: Exception) {
            }
        }
        // Daemon, so a pending request never keeps the JVM from exiting.
        thread.isDaemon = true
        thread.start()
    }
}

package me.clan.plugin

import java.io.IOException
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration
import java.util.concurrent.LinkedBlockingDeque
import java.util.logging.Logger
import kotlinx.serialization.json.Json

/**
 * HTTP client that POSTs heartbeats to the ingest endpoint.
 *
 * Uses Java 11 HttpClient.
 * Includes retry logic (1 retry after 5s) and DETAILED error logging.
 *
 * Response parsing also extracts `in_game_alerts` for the InGameAlertManager to deliver.
 */
class HeartbeatClient(
    private val ingestUrl: String,
    private val logger: Logger,
) {
    private val json = Json {
        encodeDefaults = true
        ignoreUnknownKeys = true
    }

    private val http: HttpClient = HttpClient.newBuilder()
        .connectTimeout(Duration.ofSeconds(10))
        .build()

    /**
     * Holds at most 10 unsent bodies; when it is full, bufferPayload drops the oldest one.
     */
    private val buffer = LinkedBlockingDeque<String>(10)

    /**
     * Send a heartbeat payload.
     * Returns parsed in-game alerts from the response (or empty list).
     */
    @Throws(IOException::class)
    fun send(payload: HeartbeatPayload): List<InGameAlert> {
        val body = json.encodeToString(HeartbeatPayload.serializer(), payload)

        // Flush buffered payloads first
        val pending = mutableListOf<String>()
        // Older payloads go before the current one so the server receives them in order.
        buffer.drainTo(pending)
        for ((index, buffered) in pending.withIndex()) {
            // Buffered payloads get one try each; on the first failure the rest stay queued,
            // oldest still first.
            if (!sendOnce(buffered)) {
                // Re-queue this and all remaining unsent payloads in their original order
                for (unsent in pending.subList(index, pending.size).asReversed()) buffer.offerFirst(unsent)
                // The current body is not posted here; it waits behind the requeued ones.
                bufferPayload(body)  // also buffer current payload
                return emptyList()
            }
        }

        // Send current payload with retry
        val (status, responseBody) = sendWithRetry(body)

        // A 2xx whose body fails to parse still counts as delivered; only its alerts are lost.
        if (status in 200..299 && responseBody != null) {
            return try {
                val parsed = json.decodeFromString(HeartbeatResponse.serializer(), responseBody)
                parsed.in_game_alerts
            } catch (e: Exception) {
                emptyList()
            }
        }

        // Any non-2xx, including 401 and -1 for transport errors, keeps the payload for the next
        // send.
        if (status !in 200..299) bufferPayload(body)
        return emptyList()
    }

    private fun bufferPayload(body: String) {
        if (!buffer.offerLast(body)) {
            buffer.pollFirst()
            buffer.offerLast(body)
            logger.warning("questlink.example: Heartbeat buffer full; oldest payload dropped")
        }
        logger.fine("questlink.example: Heartbeat buffered (${buffer.size} pending)")
    }

    /** Send with 1 retry after 5 seconds. Logs detailed error on failure. Returns (status, body). */
    private fun sendWithRetry(body: String): Pair<Int, String?> {
        val delaysMs = listOf(0L, 5000L)
        var lastStatus = -1
        var lastBody: String? = null

        // At most two attempts: one at once, then one after 5 s. This blocks the caller meanwhile.
        for ((attempt, delay) in delaysMs.withIndex()) {
            if (delay > 0) {
                try { Thread.sleep(delay) } catch (e: InterruptedException) { 
                    Thread.currentThread().interrupt()
                    // Interruption yields -1, so send() buffers the payload.
                    return Pair(-1, null)
                }
            }
            val (status, respBody) = tryPost(body)
            lastStatus = status
            lastBody = respBody
            
            if (status in 200..299) return Pair(status, respBody)
            // 401 is not retried because a second attempt would send the same token.
            if (status == 401) {
                logger.warning("questlink.example: Invalid plugin_token — check config.yml")
                return Pair(status, null)
            }
            if (attempt < delaysMs.size - 1) {
                val preview = respBody?.take(300) ?: "(no body)"
                logger.warning("questlink.example: Heartbeat attempt ${attempt + 1} failed (HTTP $status): $preview — retrying in ${delaysMs[attempt + 1] / 1000}s")
            }
        }
        val preview = lastBody?.take(300) ?: "(no body)"
        logger.warning("questlink.example: Heartbeat failed after ${delaysMs.size} attempts (HTTP $lastStatus): $preview")
        return Pair(lastStatus, null)
    }

    private fun sendOnce(body: String): Boolean {
        val (status, _) = tryPost(body)
        return status in 200..299
    }

    /** Try a single POST. Returns (statusCode, responseBody or null on error). */
    private fun tryPost(body: String): Pair<Int, String?> {
        // Any exception, including a malformed ingestUrl, becomes status -1.
        return try {
            val request = HttpRequest.newBuilder()
                .uri(URI.create(ingestUrl))
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(body))
                .timeout(Duration.ofSeconds(10))
                .build()

            val response = http.send(request, HttpResponse.BodyHandlers.ofString())
            Pair(response.statusCode(), response.body())
        } catch (e: Exception) {
            logger.warning("questlink.example: Heartbeat request error: ${e.javaClass.simpleName}: ${e.message}")
            Pair(-1, null)
        }
    }
}

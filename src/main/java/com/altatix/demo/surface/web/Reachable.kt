package com.altatix.demo.surface.web

import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration
import kotlinx.coroutines.future.await

/** Knows whether anything answers at a given origin. */
internal object Reachable {

    /**
     * True when an HTTP exchange completes; [Reachable.page] is the stricter gate for whether a
     * recording has a screen to show.
     */
    suspend fun check(origin: String): Boolean =
        runCatching {
            val request = HttpRequest.newBuilder(URI(origin))
                .timeout(Duration.ofSeconds(2))
                .GET()
                .build()
            // Any status counts, including 4xx, 5xx and an unfollowed redirect. Only a failed
            // exchange gives false, such as a refused connection, a timeout or a malformed origin
            // throwing in URI.
            client.sendAsync(request, HttpResponse.BodyHandlers.discarding()).await()
            true
        }.getOrDefault(false)

    /**
     * True when the server answered with a 2xx status and an HTML content type.
     */
    suspend fun page(origin: String): Boolean =
        runCatching {
            val request = HttpRequest.newBuilder(URI(origin))
                .timeout(Duration.ofSeconds(3))
                .header("Accept", "text/html")
                .GET()
                .build()
            val response = pages.sendAsync(request, HttpResponse.BodyHandlers.discarding()).await()
            // A missing content-type header reads as "", so it fails the check. After redirects
            // are followed, the status is the final page's.
            response.statusCode() in 200..299 && (response.headers().firstValue("content-type")
                .orElse("").contains("text/html", ignoreCase = true))
        }.getOrDefault(false)

    /**
     * The 800 ms connect timeout is shorter than the request timeouts, so an origin with no
     * listener fails quickly.
     */
    private val client: HttpClient = HttpClient.newBuilder()
        .version(HttpClient.Version.HTTP_1_1)
        .connectTimeout(Duration.ofMillis(800))
        .followRedirects(HttpClient.Redirect.NEVER)
        .build()

    /** Follows redirects, so a root that redirects to a page still counts. */
    private val pages: HttpClient = HttpClient.newBuilder()
        .version(HttpClient.Version.HTTP_1_1)
        .connectTimeout(Duration.ofMillis(800))
        .followRedirects(HttpClient.Redirect.NORMAL)
        .build()
}

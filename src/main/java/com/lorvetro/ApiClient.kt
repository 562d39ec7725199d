/*
 * Turns each API call into one blocking HTTP exchange and returns every outcome, timeouts and
 * malformed replies included, as an ApiResponse. The public methods only choose a method, a path
 * and an optional JSON body. call joins the path to the base URL, writes the body, reads the reply
 * and disconnects in finally.
 */
package com.lorvetro

import java.net.HttpURLConnection
import java.net.URL
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * Client of the app's website API. The base URL is the system property lorvetro.api.url. Calls block,
 * so callers run them off the main thread; an HTTP error status or an I/O failure gives success false.
 */
class ApiClient(
    private val baseUrl: String = System.getProperty("lorvetro.api.url", "https://www.tripviewer.example/api")
) {
    private val json = Json { ignoreUnknownKeys = true }

    fun testConnection(): ApiResponse = call("GET", "/ping", null)

    fun insertRows(rows: List<UploadRow>): ApiResponse = call("POST", "/rows", json.encodeToString(UploadRequest(rows)))

    fun deleteSessions(codes: List<String>): ApiResponse = call("POST", "/sessions/delete", json.encodeToString(codes))

    private fun call(method: String, path: String, body: String?): ApiResponse = try {
        // trimEnd drops a trailing slash, so a base ending in "/api/" plus "/ping" still gives
        // "/api/ping".
        val conn = URL(baseUrl.trimEnd('/') + path).openConnection() as HttpURLConnection
        try {
            conn.requestMethod = method
            conn.connectTimeout = 15_000
            conn.readTimeout = 30_000
            if (body != null) {
                conn.doOutput = true
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                conn.outputStream.use { it.write(body.toByteArray()) }
            }
            val code = conn.responseCode
            val text = (if (code < 400) conn.inputStream else conn.errorStream)?.bufferedReader()?.use { it.readText() }.orEmpty()
            // A status below 400 must decode as an ApiResponse, or the exception reaches the outer
            // catch. A status of 400 or more keeps the body's error field when it decodes, and
            // otherwise gives a text such as "HTTP 503".
            if (code < 400) json.decodeFromString<ApiResponse>(text)
            else ApiResponse(false, runCatching { json.decodeFromString<ApiResponse>(text).error }.getOrNull() ?: "HTTP $code")
        } finally {
            conn.disconnect()
        }
    } catch (e: Exception) {
        ApiResponse(false, e.message ?: e.toString())
    }
}

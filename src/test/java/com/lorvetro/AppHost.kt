package com.lorvetro

import android.os.Looper
import androidx.lifecycle.viewModelScope
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URL
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread
import kotlinx.coroutines.job
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import org.junit.rules.ExternalResource
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The host's part of a run under Robolectric, for the tests and the run command: the website API
 * stand-in (stubs/api_server.py) on a free port with lorvetro.api.url pointing at it, and the app's
 * launcher icon registered on the package manager, as a device reads it from the manifest.
 */
class AppHost : ExternalResource() {
    lateinit var url: String
    private val log = CopyOnWriteArrayList<String>()
    private lateinit var server: Process

    public override fun before() {
        // Port "0" lets the OS choose a free port. Merged stderr means start-up errors also reach
        // the first line read below.
        server = ProcessBuilder("python3", "stubs/api_server.py", "0").redirectErrorStream(true).start()
        val out = server.inputStream.bufferedReader()
        // The first output line must contain "listening on <url>". If the process exits first,
        // readLine gives null and before() fails.
        url = out.readLine()?.substringAfter("listening on ") ?: error("the API stand-in did not start")
        // The rest of the output is drained into log on a daemon thread. Without this a full pipe
        // could stall the server. runCatching absorbs the stream closing at destroy.
        thread(isDaemon = true) { runCatching { out.forEachLine { log.add(it) } } }
        // Set before any ApiClient exists, since ApiClient reads this property as its default
        // baseUrl.
        System.setProperty("lorvetro.api.url", url)
        val app = RuntimeEnvironment.getApplication()
        // each test starts as a fresh install: the DataStore lives on in the test JVM, so reset it
        runBlocking {
            SettingsStore(app).run { setTree(null, null); setIncludeSubfolders(true); setDistanceMeters(10_000); setTripGapDays(7); setHistoryJson("[]") }
        }
        val pm = app.packageManager
        // Without this the package manager has no icon for the app under Robolectric.
        shadowOf(pm).setApplicationIcon(app.packageName, app.getDrawable(pm.getApplicationInfo(app.packageName, 0).icon))
    }

    public override fun after() = server.destroy()

    /** The rows the website holds under an access code. */
    fun rows(code: String) = Json.parseToJsonElement(URL("$url/rows?session=$code").readText()).jsonObject["rows"]!!.jsonArray

    /** How many requests the server has logged for one endpoint, e.g. "POST /api/rows". */
    fun requests(endpoint: String): Int {
        // A unique ping is sent as a marker. The count is taken only after the server has logged a
        // request sent after all earlier ones.
        val mark = "/ping?mark=${System.nanoTime()}"
        URL(url + mark).readText()
        waitFor { log.any { mark in it } }
        // The leading quote and trailing space make "POST /api/rows" match only that exact path,
        // not "/api/rows?session=...".
        return log.count { it.contains("\"$endpoint ") }
    }
}

/** A website API that answers ping and refuses every POST with [error]; returns its base URL. */
fun refusingApi(error: String): String {
    // Port 0 on loopback: a free local port chosen by the OS.
    val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    server.createContext("/api") { ex ->
        val body = if (ex.requestMethod == "GET") """{"success":true}""" else """{"success":false,"error":"$error"}"""
        // Status 200 with success false exercises ApiClient's parsed-body path. body.length equals
        // the byte count only for ASCII text.
        ex.sendResponseHeaders(200, body.length.toLong())
        ex.responseBody.use { it.write(body.toByteArray()) }
    }
    server.start()
    return "http://127.0.0.1:${server.address.port}/api"
}

/** Runs the main looper until [cond] holds; the app's work off the main thread goes on meanwhile. */
fun waitFor(cond: () -> Boolean) {
    // Gives up with "timed out" after 30 s.
    val end = System.currentTimeMillis() + 30_000
    while (!cond()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        // Robolectric's main looper runs posted tasks only when idled. Without this, main-thread
        // updates never happen.
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(5)
    }
}

/** Waits until every coroutine of the ViewModel (its start-up load, a scan, a delete) has ended. */
fun LorveTroViewModel.settle() = waitFor { viewModelScope.coroutineContext.job.children.none() }

/** A new ViewModel as at the app's start, once it has restored the stored settings and history. */
fun startViewModel() = LorveTroViewModel(RuntimeEnvironment.getApplication()).also { it.settle() }

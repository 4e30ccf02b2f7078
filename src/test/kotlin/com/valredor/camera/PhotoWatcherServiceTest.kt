/*
 * Runs PhotoWatcherService under Robolectric against a temporary watch folder and a MockWebServer,
 * and checks the outcome through prefs, recorded requests, notifications and files on disk.
 * start() passes the same extras MainActivity sends. The service then works on its own threads, so
 * the tests poll with waitFor instead of idling a looper. The cases cover which photos are
 * uploaded and how often, the cap on remembered upload keys, cleanup of old files, and
 * LogReporter's request and error text.
 */
package com.valredor.camera

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import java.io.File
import java.nio.file.Files
import java.util.Collections
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class PhotoWatcherServiceTest {

    private val app = RuntimeEnvironment.getApplication()
    private val prefs = app.getSharedPreferences("camera_settings", Context.MODE_PRIVATE)
    private val server = MockWebServer()
    /**
     * A new folder per test, since JUnit makes a new instance for each test method.
     */
    private val dir = Files.createTempDirectory("watch").toFile()
    private var controller: ServiceController<PhotoWatcherService>? = null

    @After
    fun tearDown() {
        controller?.destroy()
        server.shutdown()
    }

    private fun start(autoCleanup: Boolean = false): PhotoWatcherService {
        val intent = Intent(app, PhotoWatcherService::class.java)
            .putExtra("api_url", server.url("/ingest").toString()).putExtra("api_key", "key1")
            .putExtra("watch_dir", dir.absolutePath).putExtra("auto_cleanup", autoCleanup)
        // create plus startCommand runs the service as a real start would, and the controller is
        // destroyed in tearDown.
        controller = Robolectric.buildService(PhotoWatcherService::class.java, intent).create().startCommand(0, 1)
        return controller!!.get()
    }

    /**
     * The 64 bytes are not JPEG data, so the uploads below depend on the service picking files
     * without decoding them; mkdirs allows paths like "sub/b.JPEG", and the age sets the mtime.
     */
    private fun photo(name: String, ageMs: Long): File = File(dir, name).apply {
        parentFile!!.mkdirs()
        writeBytes(ByteArray(64) { it.toByte() })
        setLastModified(System.currentTimeMillis() - ageMs)
    }

    /**
     * Checks every 50 ms, 20 times per second, and fails after the given number of seconds.
     */
    private fun waitFor(seconds: Int, condition: () -> Boolean) {
        repeat(seconds * 20) { if (condition()) return; Thread.sleep(50) }
        throw AssertionError("timed out")
    }

    @Test
    fun uploadsNewPhotosOnceWithCustomerCodeAndReportsHealth() {
        val requests = Collections.synchronizedList(mutableListOf<String>())
        // Logs path, key header, customer header and body of each request, and answers 401 to any
        // line containing "bad_", which is the upload of bad.jpg.
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val line = "${request.path} ${request.getHeader("X-Camera-Key")} ${request.getHeader("X-Customer-Code")} " +
                    request.body.readUtf8()
                requests += line
                return MockResponse().setResponseCode(if ("bad_" in line) 401 else 200)
            }
        }
        server.start()
        // uploaded_keys is full: files of long ago, named with their mtime.
        val seed = (1..PhotoWatcherService.UPLOADED_CAP).map { "old$it.jpg|64|$it" }
        // The session began a minute ago: before.jpg, two minutes old, predates it, and a, b and
        // bad, ten seconds old, fall inside it.
        prefs.edit().putLong("session_start_time", System.currentTimeMillis() - 60_000)
            .putString("active_customer_code", "C1").putStringSet("uploaded_keys", seed.toSet()).commit()
        val uploaded = listOf(photo("a.jpg", 10_000), photo("sub/b.JPEG", 10_000))
        photo("bad.jpg", 10_000)
        photo("before.jpg", 120_000)
        photo("note.png", 10_000)
        val service = start()

        val foreground = shadowOf(service).lastForegroundNotification
        assertEquals(PhotoWatcherService.CHANNEL_ID, foreground.channelId)
        val nm = app.getSystemService(NotificationManager::class.java)
        assertEquals(NotificationManager.IMPORTANCE_LOW, nm.getNotificationChannel(PhotoWatcherService.CHANNEL_ID).importance)
        assertEquals(MainActivity::class.java.name, shadowOf(foreground.contentIntent).savedIntent.component!!.className)

        // Two uploads are expected to succeed and bad.jpg to fail.
        waitFor(10) { prefs.getInt("total_sent", 0) == 2 && prefs.getInt("total_failed", 0) == 1 }
        // A 4xx ends the upload at once: one request, no retries.
        assertEquals(1, requests.count { "bad_C1.jpg" in it })

        waitFor(15) { prefs.getBoolean("server_connected", false) }
        val uploads = requests.filter { it.startsWith("/ingest key1 C1 ") }
        assertEquals(1, uploads.count { "filename=\"a_C1.jpg\"" in it })
        assertEquals(1, uploads.count { "filename=\"b_C1.JPEG\"" in it })
        assertFalse(requests.any { "before" in it || "note" in it })
        // The health request carries the key, no customer header and an empty body.
        assertTrue(requests.contains("/health key1 null "))
        assertEquals(2, prefs.getInt("total_sent", 0))
        // Past the cap the oldest keys go, and those of the new uploads stay.
        val keys = prefs.getStringSet("uploaded_keys", emptySet())!!
        assertTrue(keys.containsAll(uploaded.map { "${it.name}|${it.length()}|${it.lastModified()}" }))
        // Adding two keys to a full set is expected to evict the two seeds with the smallest
        // numbers.
        assertTrue(seed.take(2).none { it in keys })
        val last = prefs.getString("last_sent_file", "")!!
        assertTrue(last == "a.jpg" || last == "b.JPEG")
        val logs = prefs.getString("logs", "")!!
        assertTrue(logs, logs.contains("✅ $last") && logs.contains("❌ bad.jpg - HTTP 401"))
        // Three upload threads: the last pref write and the last notification may come from different files.
        val text = shadowOf(nm.activeNotifications.single().notification).contentText
        assertTrue("$text", text == "Son: a.jpg" || text == "Son: b.JPEG")
    }

    @Test
    fun cleanupDeletesOldUploadedAndExpiredTopLevelPhotos() {
        // Two hours old and listed as uploaded, so cleanup is expected to delete it, while
        // kept.jpg, just as old but not listed, stays.
        val uploaded = photo("uploaded.jpg", 2 * 3_600_000L)
        val kept = photo("kept.jpg", 2 * 3_600_000L)
        // Seven hours old, so it goes even though never uploaded; nested.jpg is as old but sits in
        // a subfolder, so it stays.
        val expired = photo("expired.JPG", 7 * 3_600_000L)
        val nested = photo("sub/nested.jpg", 7 * 3_600_000L)
        // The session starts now, so every file predates it and none is uploaded before cleanup
        // runs.
        prefs.edit().putLong("session_start_time", System.currentTimeMillis())
            .putStringSet("uploaded_keys", setOf("${uploaded.name}|${uploaded.length()}|${uploaded.lastModified()}")).commit()
        start(autoCleanup = true)
        waitFor(5) { !uploaded.exists() && !expired.exists() }
        assertTrue(kept.exists() && nested.exists())
    }

    @Test
    fun logReporterSendsDiagnosticsAndReturnsErrors() {
        server.enqueue(MockResponse().setResponseCode(200))
        server.enqueue(MockResponse().setResponseCode(500).setBody("down"))
        server.start()
        prefs.edit().putInt("total_sent", 5).putStringSet("uploaded_keys", setOf("a", "b")).commit()
        val url = server.url("/ingest").toString()
        // send returns null on success and "HTTP code: body" on failure.
        assertNull(LogReporter.send(app, url, "key1"))
        assertEquals("HTTP 500: down", LogReporter.send(app, url, "key1"))
        val first = server.takeRequest(5, TimeUnit.SECONDS)!!
        val second = server.takeRequest(5, TimeUnit.SECONDS)!!
        assertEquals("/logs", first.path)
        assertEquals("key1", first.getHeader("X-Camera-Key"))
        val json = JSONObject(first.body.readUtf8())
        // Both posts must carry the same deviceId.
        assertEquals(json.getString("deviceId"), JSONObject(second.body.readUtf8()).getString("deviceId"))
        assertEquals(5, json.getJSONObject("diagnostics").getInt("total_sent"))
        // The diagnostics report the size of uploaded_keys, 2 here.
        assertEquals(2, json.getJSONObject("diagnostics").getInt("uploaded_keys_count"))
    }
}

/*
 * Robolectric tests that drive PhotoWatcherService and UsbCameraManager against a fake camera and,
 * for uploads, a MockWebServer. ShadowMtpDevice.plugIn serves the temp folder camera as the
 * camera's storage. Each test first plugs the camera in and then starts the code under test. It
 * then polls, through waitFor, the "camera_settings" preferences, the collected log lines or the
 * watch folder until the background work shows its effect.
 */
package com.valredor.camera

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.hardware.usb.UsbManager
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.nio.file.Files
import java.util.Collections
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class UsbCameraTest {

    private val app = RuntimeEnvironment.getApplication()
    private val prefs = app.getSharedPreferences("camera_settings", Context.MODE_PRIVATE)
    /**
     * Files written here with shot appear as camera objects; files copied off the camera are
     * expected in watch.
     */
    private val camera = Files.createTempDirectory("camera").toFile()
    private val watch = Files.createTempDirectory("watch").toFile()

    /**
     * Makes seconds * 20 tries about 50 ms apart, so waitFor(10) tries 200 times. Each try first
     * idles the main looper so that posted broadcasts and handler work run. It throws
     * AssertionError if the condition never holds.
     */
    private fun waitFor(seconds: Int, condition: () -> Boolean) {
        repeat(seconds * 20) {
            shadowOf(app.mainLooper).idle()
            if (condition()) return
            Thread.sleep(50)
        }
        throw AssertionError("timed out")
    }

    /**
     * The content is the name's bytes plus 2048 zero bytes, so "DSC0001.JPG" gives 11 + 2048 =
     * 2059 bytes. ageMs back-dates the file, and the shadow reports that date as the object's
     * creation and modification date.
     */
    private fun shot(name: String, ageMs: Long = 0) = File(camera, name).apply {
        writeBytes(name.toByteArray() + ByteArray(2048))
        setLastModified(System.currentTimeMillis() - ageMs)
    }

    @Test
    fun serviceDownloadsNewShotsFromCameraAndUploadsThem() {
        val server = MockWebServer()
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = MockResponse().setResponseCode(200)
        }
        prefs.edit().putLong("session_start_time", System.currentTimeMillis()).commit()
        val existing = shot("DSC0001.JPG")
        val old = shot("DSC0000.JPG", 2 * 3_600_000L)
        // The ARW file gets a non-JPEG format from the shadow, and it is left out of the expected
        // ids below.
        shot("DSC0001.ARW")
        val device = ShadowMtpDevice.plugIn(app, camera)
        val intent = Intent(app, PhotoWatcherService::class.java)
            .putExtra("api_url", server.url("/ingest").toString()).putExtra("api_key", "key1")
            .putExtra("watch_dir", watch.absolutePath).putExtra("auto_cleanup", true)
        val controller = Robolectric.buildService(PhotoWatcherService::class.java, intent).create().startCommand(0, 1)
        try {
            waitFor(10) { prefs.getStringSet("downloaded_ids", emptySet())!!.isNotEmpty() }
            assertEquals(setOf("DSC0001.JPG|${existing.length()}", "DSC0000.JPG|${old.length()}"),
                prefs.getStringSet("downloaded_ids", emptySet()))
            assertTrue("a shot never copied to the phone stays on the camera", old.exists())

            val fresh = shot("DSC0002.JPG")
            waitFor(10) { File(watch, fresh.name).length() == fresh.length() }
            assertArrayEquals(fresh.readBytes(), File(watch, fresh.name).readBytes())
            // Other requests may reach the server first, so requests are taken until the /ingest
            // one. A 15 s timeout yields null, which ends the sequence and makes first throw.
            val upload = generateSequence { server.takeRequest(15, TimeUnit.SECONDS) }.first { it.path == "/ingest" }
            assertTrue(upload.body.readUtf8().contains("filename=\"DSC0002.JPG\""))
            assertTrue(prefs.getBoolean("camera_connected", false))
            // Gives repeated polls time to copy or log DSC0002 a second time; the next asserts
            // expect exactly one file and one log line.
            Thread.sleep(2500)
            assertEquals(listOf("DSC0002.JPG"), watch.list()!!.toList())
            val logs = prefs.getString("logs", "")!!
            assertEquals(1, logs.lines().count { "İndiriliyor: DSC0002.JPG" in it })

            shadowOf(app.getSystemService(UsbManager::class.java)).removeUsbDevice(device)
            // Removing the device and then broadcasting the detach together act as an unplug.
            app.sendBroadcast(Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, device))
            waitFor(10) { !prefs.getBoolean("camera_connected", true) }
            assertTrue(prefs.getString("logs", "")!!.contains("🔌 Kamera bağlantısı kesildi."))
        } finally {
            controller.destroy()
            server.shutdown()
        }
    }

    @Test
    fun cleanupDeletesOnlyCopiedShotsAndUnplugLetsARunningCopyFinish() {
        val copied = shot("DSC0010.JPG", 2 * 3_600_000L)
        val notCopied = shot("DSC0011.JPG", 2 * 3_600_000L)
        // Both shots are two hours old, and only DSC0010 is listed with its matching name|size. So
        // cleanup may delete that one only.
        prefs.edit().putStringSet("downloaded_ids", setOf("DSC0010.JPG|${copied.length()}")).commit()
        ShadowMtpDevice.plugIn(app, camera)
        val manager = UsbCameraManager(context = app, destDir = watch, autoCleanup = true, onLog = {})
        try {
            manager.checkAndConnect()
            // Also stops when notCopied is deleted, so the next assert can tell that case apart
            // from a copy.
            waitFor(10) { !copied.exists() && (File(watch, notCopied.name).exists() || !notCopied.exists()) }
            assertTrue("a shot not yet copied stays on the camera", notCopied.exists())

            // The camera is unplugged while the next shot is being copied.
            var unplug: Thread? = null
            // Inside importFile, before the copy, this starts disconnect on another thread and
            // spins 0.5 s. If disconnect closes the device during that time, the shadow fails the
            // transfer and the length check fails.
            ShadowMtpDevice.whileImporting = {
                unplug = Thread { manager.disconnect() }.apply { start() }
                val end = System.nanoTime() + 500_000_000L
                while (System.nanoTime() < end) Thread.yield()
            }
            val fresh = shot("DSC0012.JPG")
            // unplug stays null until the hook runs, so this waits for the disconnect thread to
            // start and then end.
            waitFor(10) { unplug?.isAlive == false }
            assertEquals("the copy under way when unplugged finishes", fresh.length(), File(watch, fresh.name).length())
        } finally {
            manager.destroy()
        }
    }

    @Test
    fun cameraWithoutPermissionIsAskedAndConnectsOnceGranted() {
        val device = ShadowMtpDevice.plugIn(app, camera, permission = false)
        val logs = Collections.synchronizedList(mutableListOf<String>())
        val manager = UsbCameraManager(context = app, destDir = watch, autoCleanup = false, onLog = { logs += it })
        try {
            manager.checkAndConnect()
            assertTrue(logs.contains("📷 Kamera bulundu, izin isteniyor..."))
            // FLAG_NO_CREATE fetches the PendingIntent the manager registered for its permission
            // request; it gives null if none exists.
            val answer = PendingIntent.getBroadcast(app, 0,
                Intent("com.valredor.camera.USB_PERMISSION").setPackage(app.packageName),
                PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_MUTABLE)
            // First a refusal, then a grant through the same PendingIntent; only the grant should
            // connect.
            answer.send(app, 0, Intent().putExtra(UsbManager.EXTRA_DEVICE, device).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false))
            waitFor(5) { logs.contains("🚫 USB izni reddedildi.") }
            assertFalse(manager.isConnected)

            answer.send(app, 0, Intent().putExtra(UsbManager.EXTRA_DEVICE, device).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true))
            waitFor(5) { manager.isConnected }
            // "Kamera" is the product name plugIn gives the device.
            assertTrue(logs.contains("✅ Kamera bağlandı: Kamera"))
        } finally {
            manager.destroy()
        }
    }
}

/*
 * Drives MainActivity under Robolectric with its real layout. It checks the effects through the
 * shared "camera_settings" prefs, recorded service and activity intents, toasts, dialogs and a
 * local MockWebServer. launch() runs the full create, start and resume sequence, so the gallery is
 * loaded and the refresher is posted before each test acts. Server work runs on a background
 * thread, and awaitToast spins the main looper until the result toast appears.
 */
package com.valredor.camera

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.Environment
import android.provider.DocumentsContract
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.nio.file.Files
import java.time.Duration
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private val app = RuntimeEnvironment.getApplication()
    private val prefs = app.getSharedPreferences("camera_settings", Context.MODE_PRIVATE)
    /**
     * Started only by connectTo, so tests that never talk to the server leave it stopped.
     */
    private val server = MockWebServer()

    @After
    fun tearDown() {
        // The flag is static and one test sets it by hand, so it is cleared for the tests that
        // follow.
        PhotoWatcherService.isRunning = false
        server.shutdown()
    }

    private fun launch(): ActivityController<MainActivity> =
        Robolectric.buildActivity(MainActivity::class.java, app.packageManager.getLaunchIntentForPackage(app.packageName)).setup()

    private fun <T : View> Activity.view(id: Int): T = findViewById(id)
    private fun Activity.text(id: Int) = view<TextView>(id).text.toString()

    /** Runs the main looper until the screen shows a toast from its background work. */
    private fun awaitToast(): String {
        ShadowToast.reset()
        repeat(200) {
            shadowOf(app.mainLooper).idle()
            ShadowToast.getTextOfLatestToast()?.let { return it }
            Thread.sleep(50)
        }
        throw AssertionError("no toast")
    }

    /**
     * Fills the inputs, not prefs, because withServer reads the URL and key from the views.
     */
    private fun connectTo(activity: Activity) {
        server.start()
        activity.view<EditText>(R.id.apiUrlInput).setText(server.url("/ingest").toString())
        activity.view<EditText>(R.id.apiKeyInput).setText("key1")
    }

    @Test
    fun settingsAreSavedAndShownAgain() {
        val controller = launch()
        val activity = controller.get()
        activity.view<EditText>(R.id.apiUrlInput).setText("http://127.0.0.1:9/ingest")
        activity.view<EditText>(R.id.apiKeyInput).setText("secret")
        activity.view<CheckBox>(R.id.autoCleanupCheckbox).isChecked = true

        activity.view<View>(R.id.browseButton).performClick()
        val pick = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, pick.intent.action)
        // A tree whose document id names the primary volume, which onActivityResult resolves under
        // external storage.
        val tree = DocumentsContract.buildTreeDocumentUri("com.android.externalstorage.documents", "primary:DCIM/Camera")
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(tree))
        val picked = File(Environment.getExternalStorageDirectory(), "DCIM/Camera").absolutePath
        assertEquals(picked, activity.text(R.id.watchDirInput))

        val container = activity.view<View>(R.id.settingsContainer)
        // The first tap hides the container, so the settings section starts visible.
        activity.view<View>(R.id.settingsHeader).performClick()
        assertEquals(View.GONE, container.visibility)
        activity.view<View>(R.id.settingsHeader).performClick()
        assertEquals(View.VISIBLE, container.visibility)

        // pause runs saveSettings, so prefs hold the typed values even though Start was never
        // pressed.
        controller.pause().stop().destroy()
        assertEquals("secret", prefs.getString("api_key", ""))
        // A fresh launch fills its inputs from prefs in onCreate.
        val again = launch().get()
        assertEquals("http://127.0.0.1:9/ingest", again.text(R.id.apiUrlInput))
        assertEquals("secret", again.text(R.id.apiKeyInput))
        assertEquals(picked, again.text(R.id.watchDirInput))
        assertTrue(again.view<CheckBox>(R.id.autoCleanupCheckbox).isChecked)
    }

    @Test
    fun toggleStartsServiceWithExtrasAndStopsIt() {
        val activity = launch().get()
        activity.view<EditText>(R.id.apiUrlInput).setText("http://127.0.0.1:9/ingest")
        activity.view<EditText>(R.id.apiKeyInput).setText("secret")
        activity.view<EditText>(R.id.watchDirInput).setText("/sdcard/DCIM")
        val before = System.currentTimeMillis()
        activity.view<View>(R.id.toggleButton).performClick()

        val started = shadowOf(app).nextStartedService
        assertEquals(PhotoWatcherService::class.java.name, started.component!!.className)
        assertEquals("http://127.0.0.1:9/ingest", started.getStringExtra("api_url"))
        assertEquals("secret", started.getStringExtra("api_key"))
        assertEquals("/sdcard/DCIM", started.getStringExtra("watch_dir"))
        // The checkbox and prefs are untouched, so the extra is false; the default of true proves
        // the extra is really present.
        assertFalse(started.getBooleanExtra("auto_cleanup", true))
        assertTrue(prefs.getLong("session_start_time", 0) >= before)

        // The test sets the running flag itself, then idles 2 s so the refresher redraws the
        // status from it.
        PhotoWatcherService.isRunning = true
        shadowOf(app.mainLooper).idleFor(Duration.ofSeconds(2))
        assertEquals("🟢 İzleniyor", activity.text(R.id.statusText))
        assertEquals("Durdur", activity.text(R.id.toggleButton))
        activity.view<View>(R.id.toggleButton).performClick()
        assertEquals(PhotoWatcherService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        // A stop must not also queue a start.
        assertNull(shadowOf(app).nextStartedService)
    }

    @Test
    fun customerCodeIsSetAndCleared() {
        val activity = launch().get()
        val input = activity.view<EditText>(R.id.customerCodeInput)
        val section = activity.view<View>(R.id.activeCustomerSection)
        // Blank after trimming, so nothing is stored and the section stays hidden.
        input.setText("   ")
        input.onEditorAction(EditorInfo.IME_ACTION_DONE)
        assertFalse(prefs.contains("active_customer_code"))
        assertEquals(View.GONE, section.visibility)

        // Surrounding spaces are trimmed before the code is stored.
        input.setText(" C42 ")
        input.onEditorAction(EditorInfo.IME_ACTION_DONE)
        assertEquals("C42", prefs.getString("active_customer_code", ""))
        assertEquals(View.VISIBLE, section.visibility)
        assertTrue(activity.text(R.id.selectedCustomerText).contains("C42"))

        activity.view<View>(R.id.clearCustomerButton).performClick()
        assertFalse(prefs.contains("active_customer_code"))
        assertEquals(View.GONE, section.visibility)
    }

    @Test
    fun statusAndLogFollowPrefsWhileShown() {
        val controller = launch()
        val activity = controller.get()
        prefs.edit().putInt("total_sent", 7).putInt("total_failed", 2).putString("last_sent_file", "A.JPG")
            .putBoolean("camera_connected", true).putBoolean("server_connected", true)
            .putString("logs", "[10:00:00] ✅ A.JPG").putString("last_crash", "çöktü").commit()
        // Idling 2 s lets the refresher pick up prefs written after launch.
        shadowOf(app.mainLooper).idleFor(Duration.ofSeconds(2))
        assertEquals("Gönderilen: 7", activity.text(R.id.statSentText))
        assertEquals("Başarısız: 2", activity.text(R.id.statFailedText))
        assertEquals("Son dosya: A.JPG", activity.text(R.id.statLastFileText))
        assertEquals("📷 Kamera: Bağlı", activity.text(R.id.statCameraText))
        assertEquals("🌐 Sunucu: Bağlı", activity.text(R.id.statServerText))
        assertTrue(activity.text(R.id.logText).let { it.contains("çöktü") && it.contains("✅ A.JPG") })

        val logs = activity.view<View>(R.id.logContainer)
        // The log section starts hidden, so one tap shows it.
        activity.view<View>(R.id.logHeader).performClick()
        assertEquals(View.VISIBLE, logs.visibility)
        // Clearing removes both the logs and last_crash, so the view becomes empty.
        activity.view<View>(R.id.clearLogsButton).performClick()
        assertEquals("", activity.text(R.id.logText))

        // After pause the refresher is removed, so 4 s of idling leaves the old count on screen.
        controller.pause()
        prefs.edit().putInt("total_sent", 8).commit()
        shadowOf(app.mainLooper).idleFor(Duration.ofSeconds(4))
        assertEquals("Gönderilen: 7", activity.text(R.id.statSentText))
    }

    @Test
    fun testButtonAsksHealthAndStoresTheAnswer() {
        val activity = launch().get()
        connectTo(activity)
        // Two queued answers: the first click gets 200 and the second 401.
        server.enqueue(MockResponse().setResponseCode(200))
        server.enqueue(MockResponse().setResponseCode(401))

        activity.view<View>(R.id.testButton).performClick()
        assertEquals("✅ Sunucu bağlantısı başarılı", awaitToast())
        val request = server.takeRequest(5, TimeUnit.SECONDS)!!
        // The configured URL ends in /ingest, yet the check is expected at /health with the key in
        // X-Camera-Key.
        assertEquals("/health", request.path)
        assertEquals("key1", request.getHeader("X-Camera-Key"))
        assertTrue(prefs.getBoolean("server_connected", false))

        activity.view<View>(R.id.testButton).performClick()
        assertEquals("❌ Sunucuya bağlanılamadı", awaitToast())
        // A failed check overwrites the flag with false; the default of true proves it was
        // written.
        assertFalse(prefs.getBoolean("server_connected", true))
    }

    @Test
    fun sendLogsPostsDiagnostics() {
        val activity = launch().get()
        connectTo(activity)
        prefs.edit().putString("logs", "[10:00:00] satır").commit()
        server.enqueue(MockResponse().setResponseCode(200))
        activity.view<View>(R.id.sendLogsButton).performClick()
        assertEquals("✅ Kayıtlar gönderildi", awaitToast())
        val request = server.takeRequest(5, TimeUnit.SECONDS)!!
        assertEquals("/logs", request.path)
        assertEquals("key1", request.getHeader("X-Camera-Key"))
        // The stored log lines must appear in the body posted to /logs.
        assertTrue(request.body.readUtf8().contains("satır"))
    }

    @Test
    fun galleryBrowsesOpensAndUploadsShownPhoto() {
        val dir = Files.createTempDirectory("gallery").toFile()
        // Made a minute older, so old.jpg sorts after new.JPG; note.txt is not a JPEG and stays
        // out of the gallery.
        jpeg(File(dir, "old.jpg")).setLastModified(System.currentTimeMillis() - 60_000)
        jpeg(File(dir, "new.JPG"))
        File(dir, "note.txt").writeText("x")
        prefs.edit().putString("watch_dir", dir.absolutePath).putString("active_customer_code", "C7").commit()

        val activity = launch().get()
        // The newest photo comes first, as "position/total • name".
        assertTrue(activity.text(R.id.galleryPhotoInfo).startsWith("1/2 • new.JPG"))
        activity.view<View>(R.id.galleryNextButton).performClick()
        assertTrue(activity.text(R.id.galleryPhotoInfo).startsWith("2/2 • old.jpg"))
        // Next on the last photo stays at 2/2 because showPhoto clamps the index.
        activity.view<View>(R.id.galleryNextButton).performClick()
        assertTrue(activity.text(R.id.galleryPhotoInfo).startsWith("2/2"))
        activity.view<View>(R.id.galleryPrevButton).performClick()
        assertTrue(activity.text(R.id.galleryPhotoInfo).startsWith("1/2"))

        // Tapping the shown photo opens the fullscreen dialog, and tapping its image closes it.
        activity.view<View>(R.id.galleryImageView).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        val full = dialog.findViewById<ImageView>(R.id.fullscreenImageView)
        assertNotNull(full.drawable)
        full.performClick()
        assertFalse(dialog.isShowing)

        connectTo(activity)
        server.enqueue(MockResponse().setResponseCode(200))
        activity.view<View>(R.id.manualUploadButton).performClick()
        assertEquals("✅ Gönderildi: new.JPG", awaitToast())
        val request = server.takeRequest(5, TimeUnit.SECONDS)!!
        assertEquals("C7", request.getHeader("X-Customer-Code"))
        // The uploaded name is expected to carry the customer code before the extension, so
        // new.JPG becomes new_C7.JPG.
        assertTrue(request.body.readUtf8().contains("name=\"photo\"; filename=\"new_C7.JPG\""))
    }

    /**
     * Writes a real 8×8 JPEG, so decodeScaled returns a bitmap and the views get a drawable.
     */
    private fun jpeg(file: File): File {
        file.outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        return file
    }
}

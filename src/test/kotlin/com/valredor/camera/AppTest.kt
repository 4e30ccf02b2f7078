/*
 * Checks app-wide wiring under Robolectric: the launcher intent opens MainActivity with all its
 * views and a stopped status, and a boot broadcast starts PhotoWatcherService only when URL, key
 * and folder are all saved. It also checks that the uncaught-exception handler set up by
 * ValredorApp records the crash in prefs and hands it to the handler it replaced.
 */
package com.valredor.camera

import android.app.Application
import android.content.Context
import android.content.Intent
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppTest {

    private val app: Application = RuntimeEnvironment.getApplication()
    private val prefs = app.getSharedPreferences("camera_settings", Context.MODE_PRIVATE)

    @Test
    fun launcherOpensMainScreenWithEveryView() {
        assertTrue(app is ValredorApp)
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val activity = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
        // fullscreenImageView is left out because openFullscreen inflates it in a dialog, not in
        // the activity layout; the count of 30 must change whenever an id is added or removed.
        val ids = R.id::class.java.fields.filter { it.name != "fullscreenImageView" }
        assertEquals(30, ids.size)
        for (field in ids) assertNotNull(field.name, activity.findViewById(field.getInt(null)))
        assertEquals("⚪ Durduruldu", activity.findViewById<TextView>(R.id.statusText).text.toString())
    }

    @Test
    fun bootStartsServiceOnlyWithAllSettings() {
        // commit, not apply, writes synchronously, so the boot receiver reads these values.
        prefs.edit().putString("api_url", "http://127.0.0.1:1/ingest").putString("api_key", "k")
            .putString("watch_dir", "/sdcard/DCIM").commit()
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.packageName))
        shadowOf(app.mainLooper).idle()
        val started = shadowOf(app).nextStartedService
        assertEquals(PhotoWatcherService::class.java.name, started.component!!.className)
        assertEquals("http://127.0.0.1:1/ingest", started.getStringExtra("api_url"))
        assertEquals("k", started.getStringExtra("api_key"))
        assertEquals("/sdcard/DCIM", started.getStringExtra("watch_dir"))

        // An empty key alone must block the start; the first start was already taken off the
        // queue, so null means no new one.
        prefs.edit().putString("api_key", "").commit()
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.packageName))
        shadowOf(app.mainLooper).idle()
        assertNull(shadowOf(app).nextStartedService)
    }

    @Test
    fun uncaughtExceptionIsRecordedAndHandedOn() {
        // The app's handler wraps the one that was there when ValredorApp started.
        var handedOn: Throwable? = null
        val previous = Thread.UncaughtExceptionHandler { _, e -> handedOn = e }
        // Set before app.onCreate runs again, so the handler installed there wraps this one.
        Thread.setDefaultUncaughtExceptionHandler(previous)
        app.onCreate()
        val boom = IllegalStateException("boom")
        // Invoking the handler directly rather than throwing keeps the test thread alive.
        Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), boom)
        assertSame(boom, handedOn)
        val crash = prefs.getString("last_crash", "")!!
        assertTrue(crash, crash.contains("boom") && crash.contains("IllegalStateException"))
    }
}

package com.valredor.camera

import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration

/**
 * The app's start here, with Robolectric as its host: launches MainActivity as the launcher would,
 * types -Dapi.url, -Dapi.key, -Dwatch.dir (and -Dcustomer.code) into the screen and taps the toggle,
 * hands the service start to Robolectric, plugs in the camera stand-in for -Dcamera.dir, runs for
 * -Dseconds and prints the screen. Run only by name: mvn -q test -Dtest=AppStart ...
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {

    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)
        // setup() runs create, start and resume, so the refresher and gallery are live as on a
        // real launch.
        val activity = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
        // Plugging in the camera after launch lets the service see it when it starts.
        System.getProperty("camera.dir")?.let { ShadowMtpDevice.plugIn(app, File(it)) }
        val url = System.getProperty("api.url")
        if (url != null) {
            activity.findViewById<EditText>(R.id.apiUrlInput).setText(url)
            activity.findViewById<EditText>(R.id.apiKeyInput).setText(System.getProperty("api.key", ""))
            activity.findViewById<EditText>(R.id.watchDirInput).setText(System.getProperty("watch.dir", ""))
            // The code goes through the Done action, the same way the keyboard sends it, so it is
            // trimmed and stored the way the screen does it.
            System.getProperty("customer.code")?.let { code ->
                activity.findViewById<EditText>(R.id.customerCodeInput).apply { setText(code) }
                    .onEditorAction(EditorInfo.IME_ACTION_DONE)
            }
            activity.findViewById<View>(R.id.toggleButton).performClick()
        }
        // Robolectric only records the start, so the service is built by hand. This is null when
        // no api.url was given.
        val started = shadowOf(app).nextStartedService
        val service = started?.let { Robolectric.buildService(PhotoWatcherService::class.java, it).create().startCommand(0, 1) }

        val end = System.currentTimeMillis() + System.getProperty("seconds", "30").toLong() * 1000
        // Real sleep lets the service's threads work. The looper is idled by the same amount so
        // the 2 s refresher posts fire.
        while (System.currentTimeMillis() < end) {
            Thread.sleep(200)
            shadowOf(app.mainLooper).idleFor(Duration.ofMillis(200))
        }
        for (id in listOf(R.id.statusText, R.id.statSentText, R.id.statFailedText, R.id.statLastFileText,
            R.id.statCameraText, R.id.statServerText, R.id.selectedCustomerText, R.id.logText)) {
            println(activity.findViewById<TextView>(id).text)
        }
        service?.destroy()
    }
}

/*
 * At application start, installs a process-wide handler that writes a timestamp, the crashing
 * thread's name and the full stack trace into "last_crash". Each crash overwrites the one before,
 * and LogReporter later sends this text as crashText. The exception is then passed on to the
 * handler that was installed before.
 */
package com.valredor.camera

import android.app.Application
import java.io.PrintWriter
import java.io.StringWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class ValredorApp : Application() {

    override fun onCreate() {
        super.onCreate()

        // Yakalanmamış exception'ları SharedPreferences'e yaz (offline log sistemi)
        val prev = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            try {
                val sw = StringWriter()
                throwable.printStackTrace(PrintWriter(sw))
                val ts = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(Date())
                getSharedPreferences("camera_settings", MODE_PRIVATE).edit()
                    .putString("last_crash", "[$ts] Thread '${thread.name}' çöktü:\n$sw")
                    .commit()  // commit() — apply() async, crash anında işlemeyebilir
            } catch (_: Throwable) {}
            // Passing the exception to the earlier handler keeps the platform's normal crash
            // handling; the empty catch above lets this line run even if saving fails.
            prev?.uncaughtException(thread, throwable)
        }
    }
}

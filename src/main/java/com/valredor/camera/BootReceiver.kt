/*
 * Restarts PhotoWatcherService as a foreground service once the device finishes booting, passing
 * it the upload URL, key and watch folder stored in "camera_settings" as intent extras.
 */
package com.valredor.camera

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.core.content.ContextCompat

class BootReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action == Intent.ACTION_BOOT_COMPLETED) {
            // Cihaz başlarken foreground servisi yeniden başlat
            val prefs = context.getSharedPreferences("camera_settings", Context.MODE_PRIVATE)
            val apiUrl   = prefs.getString("api_url",   "") ?: ""
            val apiKey   = prefs.getString("api_key",   "") ?: ""
            val watchDir = prefs.getString("watch_dir", "") ?: ""

            // All three settings must be non-empty, so a device that was never configured starts
            // no service at boot.
            if (apiUrl.isNotEmpty() && apiKey.isNotEmpty() && watchDir.isNotEmpty()) {
                val serviceIntent = Intent(context, PhotoWatcherService::class.java).apply {
                    putExtra("api_url",   apiUrl)
                    putExtra("api_key",   apiKey)
                    putExtra("watch_dir", watchDir)
                }
                ContextCompat.startForegroundService(context, serviceIntent)
            }
        }
    }
}

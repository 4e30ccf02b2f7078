/*
 * Builds one JSON report from the "camera_settings" preferences and POSTs it to a logs endpoint
 * derived from the upload URL. The report holds the stored log text, the last crash report, device
 * and app details and watcher counters. deviceId creates a random identifier on first use and
 * stores it, so later reports from the same install reuse it. send returns errors as text instead
 * of throwing, so callers only need to check for null.
 */
package com.valredor.camera

import android.content.Context
import android.os.Build
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import java.util.UUID
import java.util.concurrent.TimeUnit

object LogReporter {

    /**
     * The 40-second callTimeout caps the whole request, even when each phase stays under its own
     * timeout.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .writeTimeout(30, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .callTimeout(40, TimeUnit.SECONDS)
        .build()

    fun deviceId(ctx: Context): String {
        val prefs = ctx.getSharedPreferences("camera_settings", Context.MODE_PRIVATE)
        var id = prefs.getString("device_id", null)
        // Both a missing and an empty stored value trigger a new UUID, which is saved with apply()
        // and returned at once without waiting for the write.
        if (id.isNullOrEmpty()) {
            id = UUID.randomUUID().toString()
            prefs.edit().putString("device_id", id).apply()
        }
        return id
    }

    /**
     * Sunucuya log + diagnostics gönderir.
     * Başarılıysa null, hata varsa hata mesajını döner.
     */
    fun send(ctx: Context, apiUrl: String, apiKey: String): String? {
        return try {
            val p = ctx.getSharedPreferences("camera_settings", Context.MODE_PRIVATE)
            // Every "/ingest" in the URL is replaced, so ".../api/ingest" becomes ".../api/logs";
            // a URL without that segment is posted to unchanged.
            val logsUrl = apiUrl.replace("/ingest", "/logs")

            val runtime = Runtime.getRuntime()
            // Integer division by 1048576 (1024 × 1024) truncates bytes to whole megabytes, so
            // 268435456 bytes reports as 256.
            val maxMem   = runtime.maxMemory()   / 1048576L
            val usedMem  = (runtime.totalMemory() - runtime.freeMemory()) / 1048576L
            val lastScanMs = p.getLong("last_scan_at", 0L)

            val payload = JSONObject().apply {
                put("deviceId",     deviceId(ctx))
                put("deviceName",   "${Build.MANUFACTURER} ${Build.MODEL}")
                put("appVersion",   appVersion(ctx))
                put("androidVersion", "${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})")
                put("serviceRunning", PhotoWatcherService.isRunning)
                put("logText",      p.getString("logs", "") ?: "")
                put("crashText",    p.getString("last_crash", "") ?: "")
                put("diagnostics", JSONObject().apply {
                    put("total_sent",            p.getInt("total_sent", 0))
                    put("total_failed",          p.getInt("total_failed", 0))
                    put("last_sent_file",        p.getString("last_sent_file", "-"))
                    put("camera_connected",      p.getBoolean("camera_connected", false))
                    put("server_connected",      p.getBoolean("server_connected", false))
                    put("watch_dir",             p.getString("watch_dir", ""))
                    put("auto_cleanup",          p.getBoolean("auto_cleanup", false))
                    put("active_customer_code",  p.getString("active_customer_code", ""))
                    put("session_start_time",    p.getLong("session_start_time", 0L))
                    // Watcher canlılık göstergeleri
                    put("last_scan_at",          lastScanMs)
                    // -1 means no scan time was ever recorded; otherwise a stored time 90500 ms in
                    // the past gives 90 after integer division.
                    put("seconds_since_last_scan",
                        if (lastScanMs > 0) (System.currentTimeMillis() - lastScanMs) / 1000 else -1L)
                    put("pending_uploads",       p.getInt("pending_count", 0))
                    // Only the sizes of these sets are reported, not their contents.
                    put("uploaded_keys_count",   p.getStringSet("uploaded_keys", emptySet())?.size ?: 0)
                    put("downloaded_ids_count",  p.getStringSet("downloaded_ids", emptySet())?.size ?: 0)
                    put("thread_count",          Thread.activeCount())
                    put("memory_used_mb",        usedMem)
                    put("memory_max_mb",         maxMem)
                })
            }

            val body = payload.toString().toRequestBody("application/json".toMediaType())
            val request = Request.Builder()
                .url(logsUrl)
                .header("X-Camera-Key", apiKey)
                .post(body)
                .build()

            // use closes the response; any 2xx status yields null, and any other status yields the
            // code plus at most the first 200 characters of the body.
            client.newCall(request).execute().use { resp ->
                if (resp.code in 200..299) null
                else "HTTP ${resp.code}: ${resp.body?.string()?.take(200)}"
            }
        } catch (e: Exception) {
            "${e.javaClass.simpleName}: ${e.message}"
        }
    }

    /**
     * Returns "?" both when versionName is null and when the package lookup throws.
     */
    private fun appVersion(ctx: Context): String = try {
        val pInfo = ctx.packageManager.getPackageInfo(ctx.packageName, 0)
        pInfo.versionName ?: "?"
    } catch (_: Exception) { "?" }
}

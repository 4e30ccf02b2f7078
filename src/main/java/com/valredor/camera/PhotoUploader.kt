/*
 * Uploads one photo file as a multipart form, authenticated by a key header and optionally tagged
 * with a customer code. Each call makes up to three attempts with growing pauses between them and
 * stops early on a 4xx response. After a false result, lastError holds the text of the last
 * failure. The call blocks its thread for the whole time, including the sleeps.
 */
package com.valredor.camera

import android.util.Log
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import java.io.File
import java.util.concurrent.TimeUnit
import kotlin.math.pow

object PhotoUploader {

    // callTimeout = tüm işlemin toplam limiti (DNS + bağlantı + yazma + okuma)
    private val client = OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS)
        .writeTimeout(60, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .callTimeout(90, TimeUnit.SECONDS)       // ← toplam üst sınır
        .retryOnConnectionFailure(true)
        .build()

    private const val MAX_RETRY = 3
    private const val TAG = "PhotoUploader"

    /**
     * Cleared at the start of each upload and overwritten by every failed attempt, so it describes
     * only the most recent failure.
     */
    var lastError: String = ""
        private set

    /** Dosyayı sunucuya gönderir. Başarılıysa true. */
    fun upload(
        file: File,
        apiUrl: String,
        apiKey: String,
        customerCode: String = ""
    ): Boolean {
        lastError = ""

        // Müşteri kodu varsa dosya adına eklenir, aksi halde orijinal dosya adı kullanılır
        val finalFileName: String = if (customerCode.isNotEmpty()) {
            val baseName  = file.nameWithoutExtension
            val extension = file.extension
            "${baseName}_${customerCode}.$extension"
        } else {
            file.name
        }

        repeat(MAX_RETRY) { attempt ->
            try {
                // The body is rebuilt on every attempt, so the file is read from disk again each
                // time; the media type is image/jpeg whatever the file's extension.
                val body = MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart(
                        name     = "photo",
                        filename = finalFileName,
                        body     = file.asRequestBody("image/jpeg".toMediaType())
                    )
                    .build()

                val request = Request.Builder().also { rb ->
                    rb.url(apiUrl)
                    rb.header("X-Camera-Key", apiKey)
                    rb.post(body)
                    if (customerCode.isNotEmpty()) rb.header("X-Customer-Code", customerCode)
                }.build()

                Log.d(TAG, "[${attempt + 1}/$MAX_RETRY] Gönderiliyor: $finalFileName (${file.length() / 1024} KB)")
                client.newCall(request).execute().use { response ->
                    val responseBody = response.body?.string() ?: ""
                    // Only 200 and 202 count as success; other 2xx codes such as 201 are treated
                    // as failures and retried.
                    if (response.code in listOf(200, 202)) {
                        Log.d(TAG, "✅ $finalFileName → HTTP ${response.code}")
                        return true
                    } else {
                        lastError = "HTTP ${response.code}: $responseBody"
                        Log.w(TAG, "❌ $finalFileName → $lastError")
                        // 4xx — yeniden deneme anlamsız
                        if (response.code in 400..499) return false
                    }
                }
            } catch (e: Exception) {
                lastError = "${e.javaClass.simpleName}: ${e.message}"
                Log.e(TAG, "[${attempt + 1}/$MAX_RETRY] Bağlantı hatası: $lastError")
            }
            if (attempt < MAX_RETRY - 1) {
                // The wait doubles each time: 2000 ms after the first failed attempt, 4000 ms
                // after the second, and no wait after the third.
                val waitMs = (2.0.pow(attempt + 1) * 1000).toLong()
                Thread.sleep(waitMs)
            }
        }
        return false
    }
}

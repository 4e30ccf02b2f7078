/*
 * Runs as a foreground service that polls a configured folder for new JPEG photos every five
 * seconds and hands each one to a three-thread pool that sends it with PhotoUploader. A
 * single-thread scheduled executor runs each scan cycle. The cycle publishes status to the
 * "camera_settings" preferences, starts a server health probe every third time on its own
 * executor, asks UsbCameraManager to connect and then scans the folder. A second scheduled
 * executor works as a watchdog and rebuilds the scan loop when lastScanAt goes stale. The scan,
 * upload and watchdog threads share pendingUploads, uploadedKeys and lastScanAt, and uploadedKeys
 * is persisted so files sent before a restart are skipped.
 */
package com.valredor.camera

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.PowerManager
import androidx.core.app.NotificationCompat
import androidx.lifecycle.LifecycleService
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

class PhotoWatcherService : LifecycleService() {

    companion object {
        const val CHANNEL_ID = "camera_watcher"
        const val NOTIFICATION_ID = 1
        const val POLL_INTERVAL_MS = 5_000L
        /**
         * Limits how many files can be queued or uploading at once. When pendingUploads holds 12
         * paths, scanDirectory queues nothing more until a later cycle.
         */
        const val MAX_PENDING = 12
        /**
         * The watchdog checks every 30 s. A loop that finished its last cycle at t=0 passes the
         * checks at 30, 60 and 90 s, because 90 000 is not greater than this value, and is rebuilt
         * at the 120 s check.
         */
        const val WATCHDOG_STALE_MS = 90_000L
        /**
         * Bounds both uploadedKeys and its persisted copy, and markUploaded trims the oldest keys
         * past this count.
         */
        const val UPLOADED_CAP = 5000

        /**
         * Set in onStartCommand and cleared in onDestroy. The watchdog does nothing while it is
         * false.
         */
        var isRunning = false

        /** The photos this app handles: files ending in .jpg or .jpeg, any case. The gallery shows the same. */
        fun isJpeg(f: File) = f.isFile && f.name.uppercase().let { it.endsWith(".JPG") || it.endsWith(".JPEG") }

        /** Stores and returns whether /health answers 2xx; the screen's test button asks it too. */
        fun checkServerHealth(prefs: SharedPreferences, apiUrl: String, apiKey: String): Boolean {
            // Declared outside the try so the finally block can disconnect it even when the
            // request throws.
            var conn: HttpURLConnection? = null
            try {
                // Derive health URL from apiUrl (e.g. http://203.0.113.10:8000/ingest -> http://203.0.113.10:8000/health)
                 val healthUrl = apiUrl.replace("/ingest", "/health")
                 // A malformed address throws here, and the outer catch turns that into a stored
                 // false.
                 val url = URL(healthUrl)
                 conn = (url.openConnection() as HttpURLConnection).apply {
                     requestMethod = "GET"
                     setRequestProperty("X-Camera-Key", apiKey) // Health endpoint requires auth
                     connectTimeout = 3000
                     readTimeout = 3000
                 }
                // Reading responseCode sends the request. Any 2xx counts as connected, so 204
                // gives true while 301 or 401 give false.
                val ok = conn.responseCode in 200..299
                try {
                    // The body is drained and thrown away, and a failure while reading it does not
                    // change ok.
                    conn.inputStream.use { it.readBytes() }
                } catch (_: Exception) {
                    // ignore
                }
                // Stored under "server_connected" for the screen to read. apply writes in the
                // background and does not block the caller.
                prefs.edit().putBoolean("server_connected", ok).apply()
                return ok
             } catch (e: Exception) {
                 // Any failure, such as a bad URL, a timeout or a refused connection, stores
                 // false.
                 prefs.edit().putBoolean("server_connected", false).apply()
                 return false
             } finally {
                 conn?.disconnect()
             }
        }
    }

    private lateinit var prefs: SharedPreferences
    private var scanExecutor: ScheduledExecutorService? = null
    private var watchdogExecutor: ScheduledExecutorService? = null
    private var uploadExecutor: ExecutorService? = null
    /**
     * This executor is created once with the service, and onDestroy shuts it down.
     */
    private val healthExecutor = Executors.newSingleThreadExecutor() // Sunucu sağlık kontrolü için
    private var usbCameraManager: UsbCameraManager? = null

    private var wakeLock: PowerManager.WakeLock? = null

    private var apiUrl = ""
    private var apiKey = ""
    private var watchDir = ""
    private var autoCleanup = false
    /**
     * Only the scan thread changes this. Its value modulo 3 decides which cycles probe the server.
     */
    private var scanCount = 0L

    /**
     * Photos last modified before this time are filtered out of every scan.
     */
    private var sessionStartTime = 0L

    // Poller/watchdog ve upload thread'leri arasında paylaşılan durum
    @Volatile private var lastScanAt = 0L
    /**
     * Holds the absolute paths of files that are queued or being uploaded. The scan thread adds
     * them, and each upload task removes its own path when it ends.
     */
    private val pendingUploads = ConcurrentHashMap.newKeySet<String>()
    /**
     * Holds name|size|mtime keys of files uploaded successfully, restored from prefs in onCreate.
     */
    private val uploadedKeys = ConcurrentHashMap.newKeySet<String>()

    /**
     * Keeps repeated onStartCommand calls from starting a second scan loop.
     */
    @Volatile private var pollingStarted = false

    override fun onCreate() {
        super.onCreate()
        prefs = getSharedPreferences("camera_settings", MODE_PRIVATE)
        createNotificationChannel()

        // Restore uploaded keys saved by earlier runs of the service.
        val saved = prefs.getStringSet("uploaded_keys", emptySet()) ?: emptySet()
        uploadedKeys.addAll(saved)

        // Drop obsolete SharedPreferences keys; uploaded files are tracked by
        // filename+size+lastModified in uploaded_keys instead.
        if (prefs.contains("known_camera_files") || prefs.contains("uploaded_files")) {
            prefs.edit()
                .remove("known_camera_files")
                .remove("uploaded_files")
                .apply()
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        super.onStartCommand(intent, flags, startId)

        // Intent extras take priority over stored settings. A null intent, as delivered when the
        // system restarts a START_STICKY service, falls back to prefs.
        apiUrl = intent?.getStringExtra("api_url") ?: prefs.getString("api_url", "") ?: ""
        apiKey = intent?.getStringExtra("api_key") ?: prefs.getString("api_key", "") ?: ""
        watchDir = intent?.getStringExtra("watch_dir") ?: prefs.getString("watch_dir", "") ?: ""
        // When an intent is present, its extra decides with a default of false. The stored value
        // is read only when the intent is null.
        autoCleanup = intent?.getBooleanExtra("auto_cleanup", false) ?: prefs.getBoolean("auto_cleanup", false)
        // If the key is missing, the current time is used, so only photos modified from now on
        // qualify.
        sessionStartTime = prefs.getLong("session_start_time", System.currentTimeMillis())

        // If any required setting is empty, the service stops and asks not to be recreated.
        if (apiUrl.isEmpty() || apiKey.isEmpty() || watchDir.isEmpty()) {
            stopSelf()
            return START_NOT_STICKY
        }

        // Runs on every start command. acquireWakeLock returns early when the lock is already
        // held, so repeated starts do not stack locks.
        startForegroundCompat()
        acquireWakeLock()
        isRunning = true

        // Later start commands refresh the setting fields, which the running loop reads each
        // cycle. UsbCameraManager keeps the destDir and autoCleanup it was built with.
        if (!pollingStarted) {
            if (usbCameraManager == null) {
                usbCameraManager = UsbCameraManager(
                    context = this,
                    destDir = File(watchDir),
                    autoCleanup = autoCleanup,
                    onLog = { msg -> appendLog(msg) }
                )
            }

            startPolling()
            pollingStarted = true
            appendLog("Servis başlatıldı — İzleniyor: $watchDir")
        }

        // Asks the system to recreate the service after it is killed, and the null intent is
        // handled above.
        return START_STICKY
    }

    override fun onDestroy() {
        // The flags are cleared before the executors stop, so a watchdog run that races shutdown
        // sees isRunning false and does not rebuild the loop.
        pollingStarted = false
        isRunning = false
        scanExecutor?.shutdownNow()
        scanExecutor = null
        watchdogExecutor?.shutdownNow()
        watchdogExecutor = null
        // shutdownNow interrupts running uploads and drops queued ones.
        uploadExecutor?.shutdownNow()
        uploadExecutor = null
        healthExecutor.shutdownNow()
        usbCameraManager?.destroy()
        usbCameraManager = null
        releaseWakeLock()
        appendLog("Servis durduruldu")
        super.onDestroy()
    }

    private fun acquireWakeLock() {
        try {
            if (wakeLock?.isHeld == true) return
            val pm = getSystemService(POWER_SERVICE) as PowerManager
            // A partial wake lock with no timeout keeps the CPU running with the screen off until
            // onDestroy releases it.
            val lock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "ValredorCamera::UploadLock")
            // Because the lock is not reference counted, one release frees it however many times
            // it was acquired.
            lock.setReferenceCounted(false)
            lock.acquire()
            wakeLock = lock
        } catch (_: Exception) {
        }
    }

    private fun releaseWakeLock() {
        try {
            // The isHeld check avoids releasing a lock that is not held, which would throw.
            if (wakeLock?.isHeld == true) wakeLock?.release()
        } catch (_: Exception) {
        }
        wakeLock = null
    }

    private fun startPolling() {
        // Tekrar başlatmada eski executorları kapat.
        scanExecutor?.shutdownNow()
        watchdogExecutor?.shutdownNow()
        // Created before the first scan so its submits have a pool to go to.
        ensureUploadExecutor()

        // Watchdog grace dönemi: döngü henüz çalışmadı, takılmış sayma.
        lastScanAt = System.currentTimeMillis()

        scanExecutor = Executors.newSingleThreadScheduledExecutor()
        scheduleScanLoop()

        // Watchdog: poller aynı thread'de bloklandıysa aynı executor kuyruğuna submit edemez.
        // Bu yüzden ayrı bir executor kullanıyoruz.
        watchdogExecutor = Executors.newSingleThreadScheduledExecutor()
        // Starts after a 30 s delay and repeats 30 s after each check ends. It runs on its own
        // thread, so a scan thread blocked inside a cycle cannot stop it.
        watchdogExecutor?.scheduleWithFixedDelay({
            try {
                if (!isRunning) return@scheduleWithFixedDelay
                val stale = System.currentTimeMillis() - lastScanAt
                if (stale > WATCHDOG_STALE_MS) {
                    appendLog("🔄 Watchdog: tarama yanıt vermiyor, döngü yeniden kuruluyor")

                    // Eski poller takılıysa yenisini başlatmak için tekrar oluştur.
                    scanExecutor?.shutdownNow()
                    // The old executor is interrupted, and the new one gets a fresh lastScanAt.
                    // That gives the rebuilt loop the same 90 s grace before it can be replaced
                    // again.
                    scanExecutor = Executors.newSingleThreadScheduledExecutor()
                    lastScanAt = System.currentTimeMillis()
                    scheduleScanLoop()
                }
            } catch (_: Throwable) {
            }
        }, 30, 30, TimeUnit.SECONDS)
    }

    private fun scheduleScanLoop() {
        // With fixed delay, the next cycle starts 5 s after the previous one ends, so slow cycles
        // never overlap. The first cycle runs after 1 s.
        scanExecutor?.scheduleWithFixedDelay({
            try {
                runScanCycle()
            } catch (t: Throwable) {
                // Kritik: yakalanmayan bir exception scheduleWithFixedDelay task'ını sessizce iptal eder.
                // Burada tüm hataları yutup döngüyü ayakta tutarız.
                try {
                    appendLog("💥 Tarama döngüsü hatası: ${t.message}")
                } catch (_: Throwable) {
                }
            }
            // Updated after every cycle, whether it succeeded or failed. Only a cycle that never
            // returns lets the watchdog see it as stale.
            lastScanAt = System.currentTimeMillis()
        }, 1_000, POLL_INTERVAL_MS, TimeUnit.MILLISECONDS)
    }

    private fun ensureUploadExecutor() {
        // Eğer servis onDestroy + tekrar onStartCommand yaşadıysa uploadExecutor shutdown kalabilir.
        // submit'ler RejectedExecutionException ile patlayıp poller'ı etkileyebildiği için güvene alınıyor.
        if (uploadExecutor == null || uploadExecutor?.isShutdown == true) {
            // Three threads means at most three uploads run at once. Other queued files wait in
            // the pool's queue while their paths stay in pendingUploads.
            uploadExecutor = Executors.newFixedThreadPool(3)
        }
    }

    private fun runScanCycle() {
        scanCount++

        // 1. Update UI state (Status Dot)
        val camConn = usbCameraManager?.isConnected ?: false
        // pending_count records the size before this cycle's scan queues anything new.
        prefs.edit()
            .putBoolean("camera_connected", camConn)
            .putLong("last_scan_at", System.currentTimeMillis())
            .putInt("pending_count", pendingUploads.size)
            .apply()

        // 2. Periodic Server Health Check (Async)
        if (apiUrl.isNotEmpty() && scanCount % 3 == 0L) {
            // Runs on cycles 3, 6, 9 and so on, roughly every 15 s plus cycle time, without
            // blocking this thread.
            healthExecutor.submit { checkServerHealth(prefs, apiUrl, apiKey) }
        }

        // 3. USB Camera Control
        try {
            // A USB failure is logged, and the folder scan still runs.
            usbCameraManager?.checkAndConnect()
        } catch (e: Exception) {
            appendLog("⚠️ USB kontrol hatası: ${e.message}")
        }

        // 4. Scan for new photos
        scanDirectory()
    }

    private fun scanDirectory() {
        try {
            // Run cleanup of old local photos before scanning, if enabled
            cleanupOldLocalPhotos()

            val dir = File(watchDir)
            // A missing folder ends the cycle quietly, and the next cycle tries again.
            if (!dir.exists() || !dir.isDirectory) return

            ensureUploadExecutor()

            // walkTopDown also enters subfolders, while cleanup only lists the top level. The
            // result is sorted oldest first, so the MAX_PENDING cutoff queues the earliest photos
            // first.
            dir.walkTopDown()
                .filter { isJpeg(it) }
                // kritik: oturumdan önceki eski fotoğrafları otomatik yükleme
                .filter { it.lastModified() >= sessionStartTime }
                // Tam dosya (name+size+lastModified) daha önce yüklendiyse alma
                .filter { f -> !uploadedKeys.contains(uploadKey(f)) }
                .filter { file ->
                    // Zaten kuyruğa alınmış / yüklenmekte olanı tekrar alma
                    !pendingUploads.contains(file.absolutePath)
                }
                .sortedBy { it.lastModified() }
                .toList()
                .also { list ->
                    for (file in list) {
                        // Pending limiti aşıldıysa döngüyü kır
                        if (pendingUploads.size >= MAX_PENDING) break

                        // Yazılmakta olan dosyaları yakalamamak için: son 3 saniyede değişen dosyayı bekletiyoruz.
                        val now = System.currentTimeMillis()
                        // A file modified 2 s ago is skipped, and the next cycle about 5 s later
                        // finds it old enough. Skipping it here does not use up a pending slot.
                        if (now - file.lastModified() < 3_000L) continue

                        // Kuyruğa al (yinelenmesin)
                        if (pendingUploads.add(file.absolutePath)) {
                            // UI'ye anlamlı bilgi: yüklenme başladı
                            appendLog("⏳ Yükleniyor... ${file.name}")

                            // The customer code is read when the upload runs, not when the file is
                            // queued, so a change made in between applies to files still waiting.
                            uploadExecutor?.submit {
                                try {
                                    val currentCustomerCode = prefs.getString("active_customer_code", "") ?: ""
                                    val success = PhotoUploader.upload(file, apiUrl, apiKey, currentCustomerCode)
                                    if (success) {
                                        // The key is recorded before the stats and log, so the
                                        // next scan skips this file.
                                        markUploaded(file)
                                        incrementStat("total_sent")
                                        prefs.edit().putString("last_sent_file", file.name).apply()
                                        appendLog("✅ ${file.name}")
                                        updateNotification("Son: ${file.name}")
                                        // Burada silme yok — eski dosyalar cleanupOldLocalPhotos ile silinir
                                    } else {
                                        // A failed file is not added to uploadedKeys. Once its
                                        // pending entry is removed, a later scan queues it again,
                                        // so it is retried every cycle while it stays in the
                                        // folder.
                                        incrementStat("total_failed")
                                        val reason = PhotoUploader.lastError.ifEmpty { "Bilinmeyen hata" }
                                        appendLog("❌ ${file.name} - $reason")
                                    }
                                } catch (e: Exception) {
                                    incrementStat("total_failed")
                                    appendLog("❌ ${file.name} - Hata: ${e.message}")
                                } finally {
                                    // Frees the slot in every outcome. Without this, the file
                                    // would never be queued again and would count toward
                                    // MAX_PENDING forever.
                                    pendingUploads.remove(file.absolutePath)
                                }
                            }
                        }
                    }
                }
        } catch (e: Exception) {
            // A file-system error ends only this cycle.
            appendLog("💥 Tarama hatası: ${e.message}")
        }
    }

    /**
     * For example "a.jpg|2048|1000". Renaming, resizing or touching a file changes its key, so it
     * counts as a new file.
     */
    private fun uploadKey(file: File): String = "${file.name}|${file.length()}|${file.lastModified()}"

    private fun markUploaded(file: File) {
        uploadedKeys.add(uploadKey(file))
        // ConcurrentHashMap iteration order is not insertion order, so the keys are trimmed in
        // the order of the mtime that ends each key, oldest first. For example, 5003 keys lead to
        // removing the 3 oldest.
        if (uploadedKeys.size > UPLOADED_CAP) {
            // Fazla kayıtları at (toplu bakım)
            val remove = uploadedKeys.size - UPLOADED_CAP
            // Sorts by the number after the last '|', so names that contain '|' still parse. A key
            // whose tail does not parse counts as 0 and is removed first.
            val it = uploadedKeys.sortedBy { key -> key.substringAfterLast('|').toLongOrNull() ?: 0L }.iterator()
            var removed = 0
            while (it.hasNext() && removed < remove) {
                uploadedKeys.remove(it.next())
                removed++
            }
        }
        // Uses the same monitor as incrementStat and appendLog. A HashSet snapshot is stored so
        // the persisted value is not the live set that other threads keep changing.
        synchronized(this) {
            prefs.edit().putStringSet("uploaded_keys", HashSet(uploadedKeys)).apply()
        }
    }

    /**
     * Deletes JPEG files in the watched folder that are older than 1 hour
     * and were already uploaded, or older than 6 hours regardless.
     */
    private fun cleanupOldLocalPhotos() {
        // Sadece "telefondan sil" seçeneği açıksa çalışsın:
        if (!autoCleanup) return

        try {
            val dir = File(watchDir)
            if (!dir.exists() || !dir.isDirectory) return

            // With the current time at 10:00, files last modified before 09:00 are considered.
            val oneHourAgo = System.currentTimeMillis() - (1 * 60 * 60 * 1000L)

            // Lists only the top level of the folder. listFiles returns null when the folder
            // cannot be read, and ?. then skips the loop.
            dir.listFiles { f -> isJpeg(f) }?.forEach { file ->
                // Only delete files older than 1 hour
                if (file.lastModified() < oneHourAgo) {
                    val wasUploaded = uploadedKeys.contains(uploadKey(file))
                    // A 2 h old uploaded file is deleted, and a 2 h old file that was not uploaded
                    // is kept. A 7 h old file is deleted either way.
                    val exceeded6Hours = System.currentTimeMillis() - file.lastModified() >= (6 * 60 * 60 * 1000L)

                    if (wasUploaded || exceeded6Hours) {
                        // A failed delete is silent, and the file is tried again next cycle.
                        if (file.delete()) {
                            if (wasUploaded) {
                                appendLog("🧹 Telefondan eski fotoğraf temizlendi: ${file.name}")
                            } else {
                                appendLog("🧹 Yüklenmemiş eski fotoğraf temizlendi (6 saat zaman aşımı): ${file.name}")
                            }
                        }
                    }
                }
            }
        } catch (e: Exception) {
            appendLog("⚠️ Telefon temizleme hatası: ${e.message}")
        }
    }

    /**
     * Two upload threads can finish at once. Synchronizing the read-then-write keeps them from
     * both reading the same count and losing one increment.
     */
    @Synchronized private fun incrementStat(key: String) {
        val current = prefs.getInt(key, 0)
        prefs.edit().putInt(key, current + 1).apply()
    }

    @Synchronized private fun appendLog(message: String) {
        // A new formatter is built on each call rather than sharing one SimpleDateFormat across
        // threads.
        val sdf = SimpleDateFormat("HH:mm:ss", Locale.getDefault())
        val timestamp = sdf.format(Date())
        val entry = "[$timestamp] $message"
        val raw = prefs.getString("logs", "") ?: ""
        // Blank lines are dropped. The stored log holds the new entry plus up to 50 earlier ones,
        // newest first.
        val lines = raw.split("\n").filter { it.isNotBlank() }.take(50)
        val newLogs = (listOf(entry) + lines).joinToString("\n")
        prefs.edit().putString("logs", newLogs).apply()
    }

    private fun startForegroundCompat() {
        val notif = buildNotification("Kamera ve klasör izleniyor...")
        // From Android Q on, the service passes the data-sync foreground type through the
        // three-argument overload.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(
                NOTIFICATION_ID,
                notif,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC
            )
        } else {
            startForeground(NOTIFICATION_ID, notif)
        }
    }

    private fun createNotificationChannel() {
        val ch = NotificationChannel(
            CHANNEL_ID,
            "Kamera İzleyici",
            NotificationManager.IMPORTANCE_LOW
        ).apply {
            description = "Fotoğraf klasörünü izler ve sunucuya gönderir"
        }
        // Creating a channel that already exists with the same ID does nothing, so calling this on
        // each onCreate is harmless.
        getSystemService(NotificationManager::class.java).createNotificationChannel(ch)
    }

    private fun buildNotification(content: String): Notification {
        // Tapping the notification opens MainActivity, and FLAG_IMMUTABLE keeps the intent from
        // being altered.
        val tapIntent = PendingIntent.getActivity(
            this, 0,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE
        )
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("📸 Valredor Kamera")
            .setContentText(content)
            .setSmallIcon(android.R.drawable.ic_menu_camera)
            .setContentIntent(tapIntent)
            .setOngoing(true)
            .build()
    }

    private fun updateNotification(content: String) {
        val nm = getSystemService(NotificationManager::class.java)
        // Posting with the foreground notification's ID replaces its text in place.
        nm.notify(NOTIFICATION_ID, buildNotification(content))
    }
}

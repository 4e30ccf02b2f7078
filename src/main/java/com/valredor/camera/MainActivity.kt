/*
 * Runs the app's one screen: it loads settings from the "camera_settings" prefs into the inputs in
 * onCreate, and writes them back in onPause and before each service start. Start and Stop launch
 * or stop PhotoWatcherService, passing those settings as extras. While the screen is resumed, a
 * self-reposting runnable on the main-thread handler re-reads the counters, flags, customer code
 * and logs kept in the same prefs, so the screen follows the service through prefs and its static
 * isRunning flag. A gallery lists the JPEGs under the typed folder, newest first. Health checks,
 * log sending and manual uploads run on a background thread and report back with a toast.
 */
package com.valredor.camera

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.provider.DocumentsContract
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import java.io.File
import kotlin.concurrent.thread

/** Ayarlar, başlat/durdur, durum, kayıtlar ve galeri ekranı. */
class MainActivity : Activity() {

    companion object {
        /**
         * Request code for the folder picker; onActivityResult drops any result that carries
         * another code.
         */
        private const val REQUEST_WATCH_DIR = 1
        /**
         * Status refresh period while resumed, so a pref written elsewhere shows on screen about
         * two seconds later at most.
         */
        private const val REFRESH_INTERVAL_MS = 2_000L
    }

    /**
     * Assigned in onCreate, so nothing may read it earlier; the tests open the same
     * "camera_settings" file to check what the screen writes.
     */
    private lateinit var prefs: SharedPreferences
    /**
     * Bound to the main looper, so the refresher runs on the UI thread and may touch views
     * directly.
     */
    private val handler = Handler(Looper.getMainLooper())

    private lateinit var statusText: TextView
    private lateinit var toggleButton: Button
    private lateinit var apiUrlInput: EditText
    private lateinit var apiKeyInput: EditText
    private lateinit var watchDirInput: EditText
    private lateinit var autoCleanupCheckbox: CheckBox
    private lateinit var customerCodeInput: EditText
    private lateinit var activeCustomerSection: View
    private lateinit var selectedCustomerText: TextView
    private lateinit var logText: TextView
    private lateinit var galleryImageView: ImageView
    private lateinit var galleryPhotoInfo: TextView

    /**
     * Rebuilt by loadGallery on each resume; photoIndex stays within 0 to photos.size - 1, or 0
     * when the list is empty, because showPhoto clamps every index it is given.
     */
    private var photos: List<File> = emptyList()
    private var photoIndex = 0

    // Servis durumu prefs'e kendi thread'lerinden yazar; ekran açıkken periyodik okunur.
    private val refresher = object : Runnable {
        // The runnable reposts itself after each run, so a single post starts an endless chain;
        // only the removeCallbacks in onPause ends it.
        override fun run() {
            refreshStatus()
            handler.postDelayed(this, REFRESH_INTERVAL_MS)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // Must come before the setText calls below, which read saved values; missing keys give
        // empty fields and an unchecked box.
        prefs = getSharedPreferences("camera_settings", MODE_PRIVATE)

        statusText = findViewById(R.id.statusText)
        toggleButton = findViewById(R.id.toggleButton)
        apiUrlInput = findViewById(R.id.apiUrlInput)
        apiKeyInput = findViewById(R.id.apiKeyInput)
        watchDirInput = findViewById(R.id.watchDirInput)
        autoCleanupCheckbox = findViewById(R.id.autoCleanupCheckbox)
        customerCodeInput = findViewById(R.id.customerCodeInput)
        activeCustomerSection = findViewById(R.id.activeCustomerSection)
        selectedCustomerText = findViewById(R.id.selectedCustomerText)
        logText = findViewById(R.id.logText)
        galleryImageView = findViewById(R.id.galleryImageView)
        galleryPhotoInfo = findViewById(R.id.galleryPhotoInfo)

        apiUrlInput.setText(prefs.getString("api_url", ""))
        apiKeyInput.setText(prefs.getString("api_key", ""))
        watchDirInput.setText(prefs.getString("watch_dir", ""))
        autoCleanupCheckbox.isChecked = prefs.getBoolean("auto_cleanup", false)

        // Each header tap flips its container between VISIBLE and GONE; the starting state comes
        // from the layout.
        toggleSection(R.id.settingsHeader, R.id.settingsContainer)
        toggleSection(R.id.logHeader, R.id.logContainer)

        findViewById<Button>(R.id.browseButton).setOnClickListener {
            // The picked tree comes back through onActivityResult under REQUEST_WATCH_DIR.
            startActivityForResult(Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), REQUEST_WATCH_DIR)
        }
        toggleButton.setOnClickListener { toggleService() }

        // Other IME actions return false so the EditText keeps its default handling. A code that
        // is blank after trimming is ignored, but the Done event is still consumed and the text
        // stays. A real code is stored, the input is emptied and the status is refreshed at once
        // instead of at the next tick.
        customerCodeInput.setOnEditorActionListener { _, actionId, _ ->
            if (actionId != EditorInfo.IME_ACTION_DONE) return@setOnEditorActionListener false
            val code = customerCodeInput.text.toString().trim()
            if (code.isNotEmpty()) {
                prefs.edit().putString("active_customer_code", code).apply()
                customerCodeInput.setText("")
                refreshStatus()
            }
            true
        }
        findViewById<Button>(R.id.clearCustomerButton).setOnClickListener {
            // With the key gone, refreshStatus reads the empty default and hides the section right
            // away.
            prefs.edit().remove("active_customer_code").apply()
            refreshStatus()
        }

        findViewById<Button>(R.id.testButton).setOnClickListener {
            // The tests expect this call to store its outcome as "server_connected", which the
            // next refresh shows.
            withServer { url, key ->
                if (PhotoWatcherService.checkServerHealth(prefs, url, key)) "✅ Sunucu bağlantısı başarılı"
                else "❌ Sunucuya bağlanılamadı"
            }
        }
        findViewById<Button>(R.id.sendLogsButton).setOnClickListener {
            // send returns null on success and an error text otherwise, so the Elvis picks the
            // success message only when no error came back.
            withServer { url, key ->
                LogReporter.send(this, url, key)?.let { "❌ Gönderilemedi: $it" } ?: "✅ Kayıtlar gönderildi"
            }
        }
        findViewById<Button>(R.id.clearLogsButton).setOnClickListener {
            // last_crash goes with the logs because refreshStatus shows it in the same text view.
            prefs.edit().remove("logs").remove("last_crash").apply()
            refreshStatus()
        }

        // showPhoto clamps indices, so Prev on the first photo and Next on the last leave the view
        // as it is.
        findViewById<Button>(R.id.galleryPrevButton).setOnClickListener { showPhoto(photoIndex - 1) }
        findViewById<Button>(R.id.galleryNextButton).setOnClickListener { showPhoto(photoIndex + 1) }
        // getOrNull covers the empty gallery, where photoIndex is 0 but there is no file.
        galleryImageView.setOnClickListener { photos.getOrNull(photoIndex)?.let { openFullscreen(it) } }
        findViewById<Button>(R.id.manualUploadButton).setOnClickListener { uploadShownPhoto() }

        // The request's answer is not awaited: toggleService starts the service the same way
        // whether it is granted or not.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) {
            // Servis bildirimi Android 13'ten itibaren izin ister.
            requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 0)
        }
    }

    override fun onResume() {
        super.onResume()
        // Reloaded on each resume, so photos added while the screen was away appear.
        loadGallery()
        // post rather than postDelayed, so the first refresh runs right after resume.
        handler.post(refresher)
    }

    override fun onPause() {
        // Stopping the refresher first keeps it away from a paused screen; saveSettings here is
        // what keeps typed values without pressing Start.
        handler.removeCallbacks(refresher)
        saveSettings()
        super.onPause()
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val uri = data?.data
        // Other request codes, a cancelled picker and a missing URI are all dropped.
        if (requestCode != REQUEST_WATCH_DIR || resultCode != RESULT_OK || uri == null) return
        // Ağaç kimliği "primary:DCIM/Camera" biçimindedir; primary dahili depolamadır.
        val (volume, relative) = DocumentsContract.getTreeDocumentId(uri).split(":", limit = 2)
            .let { it[0] to it.getOrElse(1) { "" } }
        // The id splits only at its first colon. For example, "primary:Pictures/Shots" resolves to
        // Pictures/Shots under external storage, and "SDCARD:Pictures" gives
        // /storage/SDCARD/Pictures. An id with no colon leaves relative empty and points at the
        // volume root.
        val root = if (volume == "primary") Environment.getExternalStorageDirectory() else File("/storage", volume)
        // Only the input is filled; the path reaches prefs at the next saveSettings, on pause or
        // Start.
        watchDirInput.setText(File(root, relative).absolutePath)
    }

    private fun toggleSection(headerId: Int, containerId: Int) {
        val container = findViewById<View>(containerId)
        findViewById<View>(headerId).setOnClickListener {
            container.visibility = if (container.visibility == View.VISIBLE) View.GONE else View.VISIBLE
        }
    }

    /**
     * Text fields are trimmed before storing, so spaces around a URL, key or path never reach the
     * service extras.
     */
    private fun saveSettings() {
        prefs.edit()
            .putString("api_url", apiUrlInput.text.toString().trim())
            .putString("api_key", apiKeyInput.text.toString().trim())
            .putString("watch_dir", watchDirInput.text.toString().trim())
            .putBoolean("auto_cleanup", autoCleanupCheckbox.isChecked)
            .apply()
    }

    /**
     * The action follows the service's static isRunning flag, not the button label, which may be
     * up to one refresh behind.
     */
    private fun toggleService() {
        val intent = Intent(this, PhotoWatcherService::class.java)
        if (PhotoWatcherService.isRunning) {
            // Stopping saves nothing; typed changes are written at the next onPause.
            stopService(intent)
        } else {
            // Saving first makes the extras below, read back from prefs, match what is typed now.
            saveSettings()
            // Yeni oturum: bu andan önceki fotoğraflar otomatik yüklenmez.
            prefs.edit().putLong("session_start_time", System.currentTimeMillis()).apply()
            intent.putExtra("api_url", prefs.getString("api_url", ""))
                .putExtra("api_key", prefs.getString("api_key", ""))
                .putExtra("watch_dir", prefs.getString("watch_dir", ""))
                .putExtra("auto_cleanup", prefs.getBoolean("auto_cleanup", false))
            // On API 26 and later ContextCompat calls startForegroundService, and on older
            // versions plain startService.
            ContextCompat.startForegroundService(this, intent)
        }
    }

    /**
     * Rebuilds every status view from isRunning and prefs alone, with no state of its own, so each
     * caller gets the same result. Missing keys show zero counts, "-" for the last file and
     * disconnected flags.
     */
    private fun refreshStatus() {
        val running = PhotoWatcherService.isRunning
        statusText.text = if (running) "🟢 İzleniyor" else "⚪ Durduruldu"
        toggleButton.text = if (running) "Durdur" else "Başlat"

        // The Elvis turns the platform-typed result into a non-null String for isEmpty.
        val customer = prefs.getString("active_customer_code", "") ?: ""
        activeCustomerSection.visibility = if (customer.isEmpty()) View.GONE else View.VISIBLE
        selectedCustomerText.text = "Aktif müşteri: $customer"

        findViewById<TextView>(R.id.statSentText).text = "Gönderilen: ${prefs.getInt("total_sent", 0)}"
        findViewById<TextView>(R.id.statFailedText).text = "Başarısız: ${prefs.getInt("total_failed", 0)}"
        findViewById<TextView>(R.id.statLastFileText).text = "Son dosya: ${prefs.getString("last_sent_file", "-")}"
        findViewById<TextView>(R.id.statCameraText).text =
            if (prefs.getBoolean("camera_connected", false)) "📷 Kamera: Bağlı" else "📷 Kamera: Bağlı değil"
        findViewById<TextView>(R.id.statServerText).text =
            if (prefs.getBoolean("server_connected", false)) "🌐 Sunucu: Bağlı" else "🌐 Sunucu: Bağlantı yok"

        // A recorded crash is shown above the log lines, with a blank line between; without one
        // the logs show alone.
        val crash = prefs.getString("last_crash", "") ?: ""
        val logs = prefs.getString("logs", "") ?: ""
        logText.text = if (crash.isEmpty()) logs else "$crash\n\n$logs"
    }

    private fun loadGallery() {
        // Reads the typed folder, not the saved one, so a freshly picked folder previews before it
        // is saved.
        val dir = File(watchDirInput.text.toString().trim())
        // walkTopDown descends into subfolders, and a missing path or a plain file gives an empty
        // gallery. The descending sort puts the newest photo at index 0.
        photos = if (!dir.isDirectory) emptyList() else dir.walkTopDown()
            .filter { PhotoWatcherService.isJpeg(it) }
            .sortedByDescending { it.lastModified() }
            .toList()
        // Keeps the current position across reloads, clamped if the list shrank.
        showPhoto(photoIndex)
    }

    private fun showPhoto(index: Int) {
        if (photos.isEmpty()) {
            photoIndex = 0
            galleryImageView.setImageDrawable(null)
            galleryPhotoInfo.text = "Klasörde fotoğraf yok"
            return
        }
        // Example: with 2 photos, index 2 becomes 1 and -1 becomes 0.
        photoIndex = index.coerceIn(0, photos.size - 1)
        val file = photos[photoIndex]
        galleryImageView.setImageBitmap(decodeScaled(file))
        // Position is shown one-based and size in whole KB by integer division, so a 1,500-byte
        // file shows as 1 KB.
        galleryPhotoInfo.text = "${photoIndex + 1}/${photos.size} • ${file.name} • ${file.length() / 1024} KB"
    }

    /** Fotoğrafı ekran boyutuna inecek şekilde küçülterek açar. */
    private fun decodeScaled(file: File): Bitmap? {
        // The first pass reads only outWidth and outHeight and allocates no pixels.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(file.absolutePath, bounds)
        val metrics = resources.displayMetrics
        // The sample doubles only while one more halving keeps both sides at least as large as the
        // screen. Example: a 4000×3000 photo on a 1000×700 screen goes 1, 2, 4 and stops, because
        // 4000/8 = 500 is under 1000. A file that cannot be read leaves the bounds at -1 and the
        // sample at 1.
        var sample = 1
        while (bounds.outWidth / (sample * 2) >= metrics.widthPixels &&
            bounds.outHeight / (sample * 2) >= metrics.heightPixels
        ) sample *= 2
        // The second pass decodes at that power-of-two sample; a file it cannot decode yields
        // null, and the ImageView then shows nothing.
        return BitmapFactory.decodeFile(file.absolutePath, BitmapFactory.Options().apply { inSampleSize = sample })
    }

    private fun openFullscreen(file: File) {
        // A fullscreen dialog over the screen, so the gallery position stays as it is; tapping the
        // image dismisses it.
        val dialog = Dialog(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen)
        dialog.setContentView(R.layout.dialog_fullscreen_image)
        dialog.findViewById<ImageView>(R.id.fullscreenImageView).apply {
            setImageBitmap(decodeScaled(file))
            setOnClickListener { dialog.dismiss() }
        }
        dialog.show()
    }

    private fun uploadShownPhoto() {
        // toast returns Unit, so returning its result leaves early when the gallery is empty.
        val file = photos.getOrNull(photoIndex) ?: return toast("Gönderilecek fotoğraf yok")
        // The customer code is read at tap time; an empty code is passed on as is.
        val customer = prefs.getString("active_customer_code", "") ?: ""
        // Shown before the upload starts; the outcome arrives as a second toast.
        toast("⏳ Gönderiliyor: ${file.name}")
        withServer { url, key ->
            if (PhotoUploader.upload(file, url, key, customer)) "✅ Gönderildi: ${file.name}"
            else "❌ ${file.name} - ${PhotoUploader.lastError}"
        }
    }

    /** Ağ işini ekrandaki URL ve anahtarla arka planda yapar, sonucunu kullanıcıya gösterir. */
    private fun withServer(work: (url: String, key: String) -> String) {
        // The inputs are read here on the UI thread; work runs off it and must not touch views.
        val url = apiUrlInput.text.toString().trim()
        val key = apiKeyInput.text.toString().trim()
        // Every call starts a new thread, so several taps can run several requests at once.
        thread {
            val message = work(url, key)
            // Toasts are shown from the UI thread, hence runOnUiThread.
            runOnUiThread { toast(message) }
        }
    }

    private fun toast(message: String) = Toast.makeText(this, message, Toast.LENGTH_LONG).show()
}

/*
 * Finds a camera among the attached USB devices, asks for USB permission through a broadcast when
 * it is missing, and opens the device as an MTP session on a worker thread. Once the session is
 * open, a polling thread scans every storage about every two seconds. It downloads new JPEG
 * objects into destDir and records each one under a name|size key. These keys are persisted to
 * SharedPreferences together with the keys of skipped photos. The receiver registered in init
 * connects once permission arrives and disconnects when the open camera is detached. destroy stops
 * polling and unregisters that receiver.
 */
package com.valredor.camera

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.mtp.MtpConstants
import android.mtp.MtpDevice
import android.os.Build
import java.io.File
import kotlin.concurrent.thread

/**
 * Android'in yerel MTP sınıfıyla kameraya bağlanır.
 * Kameradaki fotoğraf listesini belli aralıklarla yoklar; yeni eklenen
 * JPG'ler otomatik olarak destDir klasörüne indirilir.
 */
class UsbCameraManager(
    private val context: Context,
    private val destDir: File,
    private val autoCleanup: Boolean = false,
    private val onLog: (String) -> Unit,
) {
    private val usbManager =
        context.getSystemService(Context.USB_SERVICE) as UsbManager

    /**
     * Non-null means an MTP session is open. It is assigned under connectLock, and
     * checkAndConnect, connectDevice and the poll loop all read it to decide whether to act.
     */
    @Volatile private var mtpDevice: MtpDevice? = null
    /**
     * Run flag for the poll loop. It is checked between storages and between objects, so clearing
     * it stops a scan part-way through.
     */
    @Volatile private var isListening = false
    @Volatile private var pollThread: Thread? = null
    /**
     * Set from the start of a connection attempt until its worker thread ends, so a second caller
     * cannot open the device in parallel.
     */
    @Volatile private var connecting = false
    /**
     * Starting at 0 makes the first poll with autoCleanup enabled run a cleanup pass, because now
     * minus 0 is far above 60,000 ms.
     */
    private var lastCleanupAt = 0L

    private val connectLock = Any()

    // O anki MTP oturumunda hiç tarattığımız handle'lar.
    private val seenHandles = HashSet<Int>()
    // Kalıcı set: dosya adı + boyut anahtarları.
    private val downloaded = LinkedHashSet<String>()
    // Kalıcı set: ilk taramada atlanan, telefona hiç kopyalanmamış karelerin anahtarları.
    private val skipped = HashSet<String>()

    /**
     * The PendingIntent built in checkAndConnect carries this action, and usbReceiver matches on
     * it.
     */
    private val ACTION_USB_PERMISSION = "com.valredor.camera.USB_PERMISSION"

    private val usbReceiver = object : BroadcastReceiver() {
        override fun onReceive(ctx: Context, intent: Intent) {
            when (intent.action) {
                ACTION_USB_PERMISSION -> {
                    val device = intent.getParcelableExtra<UsbDevice>(UsbManager.EXTRA_DEVICE)
                    if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                        if (device != null) connectDevice(device)
                    } else {
                        onLog("🚫 USB izni reddedildi.")
                    }
                }
                UsbManager.ACTION_USB_DEVICE_DETACHED -> {
                    val device = intent.getParcelableExtra<UsbDevice>(UsbManager.EXTRA_DEVICE)
                    // Çıkarılan aygıt bağlı kamera ise kapat.
                    if (device != null && device.deviceName == mtpDevice?.deviceName) {
                        disconnect()
                        onLog("🔌 Kamera bağlantısı kesildi.")
                    }
                }
            }
        }
    }

    /**
     * The receiver is registered at construction, so a permission grant arriving later still leads
     * to connectDevice.
     */
    init {
        val filter = IntentFilter().apply {
            addAction(ACTION_USB_PERMISSION)
            addAction(UsbManager.ACTION_USB_DEVICE_DETACHED)
        }
        // RECEIVER_NOT_EXPORTED stops broadcasts from other apps from reaching this receiver on
        // API 33 and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(usbReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            context.registerReceiver(usbReceiver, filter)
        }

        // These preference keys must match the ones written in persistDownloaded, or the history
        // is lost across restarts.
        val prefs = context.getSharedPreferences("camera_settings", Context.MODE_PRIVATE)
        val saved = prefs.getStringSet("downloaded_ids", emptySet()) ?: emptySet()
        downloaded.addAll(saved)
        skipped.addAll(prefs.getStringSet("skipped_ids", emptySet()) ?: emptySet())
    }

    /**
     * This is only true after startPolling has run, not as soon as the device is opened.
     */
    val isConnected: Boolean get() = mtpDevice != null && isListening

    /** Bağlı değilsek ve bağlanmıyorsak kamerayı arar; izin varsa bağlanır, yoksa izin ister. */
    fun checkAndConnect() {
        try {
            if (mtpDevice != null || connecting) return
            // Only the first matching device is used. If none matches, the method returns without
            // logging anything.
            val camera = usbManager.deviceList.values.firstOrNull { isCameraDevice(it) } ?: return
            if (usbManager.hasPermission(camera)) {
                connectDevice(camera)
            } else {
                onLog("📷 Kamera bulundu, izin isteniyor...")
                // On API 31 and later the PendingIntent must be mutable so the system can add
                // EXTRA_DEVICE and EXTRA_PERMISSION_GRANTED to it.
                val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
                else PendingIntent.FLAG_UPDATE_CURRENT
                usbManager.requestPermission(
                    camera,
                    PendingIntent.getBroadcast(
                        context, 0,
                        Intent(ACTION_USB_PERMISSION).setPackage(context.packageName),
                        flags,
                    ),
                )
            }
        } catch (e: Exception) {
            onLog("⚠️ USB kontrol hatası: ${e.message}")
        }
    }

    /**
     * A device matches on the vendor ID, or when any of its interfaces has class 6 and subclass 1.
     */
    private fun isCameraDevice(device: UsbDevice): Boolean {
        if (device.vendorId == 0x054C) return true // Sony
        for (i in 0 until device.interfaceCount) {
            val intf = device.getInterface(i)
            if (intf.interfaceClass == 6 && intf.interfaceSubclass == 1) return true
        }
        return false
    }

    private fun connectDevice(device: UsbDevice) {
        // Check and set happen in one locked block, so the receiver and checkAndConnect cannot
        // both start a worker thread.
        synchronized(connectLock) {
            if (mtpDevice != null || connecting) return
            connecting = true
        }
        thread {
            try {
                val connection = usbManager.openDevice(device)
                if (connection == null) {
                    onLog("❌ USB bağlantısı açılamadı."); return@thread
                }
                val dev = MtpDevice(device)
                if (!dev.open(connection)) {
                    onLog("❌ MTP bağlantısı açılamadı."); return@thread
                }
                synchronized(connectLock) {
                    // Object handles are only meaningful within one MTP session, so handles from
                    // an earlier session are dropped.
                    seenHandles.clear()
                    mtpDevice = dev
                }
                onLog("✅ Kamera bağlandı: ${device.productName}")
                startPolling()
            } catch (e: Exception) {
                onLog("💥 Bağlantı hatası: ${e.message}")
            } finally {
                // The finally block runs for the early return@thread exits as well, so a failed
                // open never leaves connecting stuck at true.
                connecting = false
            }
        }
    }

    private fun startPolling() {
        isListening = true
        pollThread = thread {
            // İlk taramada kamerada zaten duran kareler indirilmez, yalnızca işaretlenir.
            var firstScan = downloaded.isEmpty()
            val prefs = context.getSharedPreferences("camera_settings", Context.MODE_PRIVATE)
            while (isListening) {
                val dev = mtpDevice ?: break
                var anyNew = false
                try {
                    // With autoCleanup enabled, a cleanup pass runs at most once every 60 s. For
                    // example, with lastCleanupAt 30 s ago the pass is skipped, and with it 61 s
                    // ago the pass runs.
                    val doCleanup = autoCleanup && System.currentTimeMillis() - lastCleanupAt > 60_000L
                    val cleanupCutoff = System.currentTimeMillis() - 60L * 60 * 1000
                    for (storageId in dev.storageIds ?: intArrayOf()) {
                        if (!isListening) break
                        val handles = dev.getObjectHandles(storageId, 0, 0) ?: continue
                        for (handle in handles) {
                            if (!isListening) break
                            // During a cleanup pass, handles already seen are visited again so
                            // that older downloads can be checked for deletion.
                            if (handle in seenHandles && !doCleanup) continue
                            val info = dev.getObjectInfo(handle) ?: continue
                            val name = info.name
                            val isJpeg = info.format == MtpConstants.FORMAT_EXIF_JPEG
                            // A key has the form "IMG_1.JPG|524288". The same name with a
                            // different size counts as a new photo.
                            val key = "$name|${info.compressedSize}"
                            if (doCleanup && isJpeg) {
                                // dateModified is used only when dateCreated is 0.
                                val t = if (info.dateCreated > 0) info.dateCreated else info.dateModified
                                // Deletion needs a known timestamp older than the cutoff. A value
                                // of 0 is never in range, so objects without dates are kept. The
                                // cutoff is one hour back: 60 × 60 × 1000 = 3,600,000 ms before
                                // now. Only a shot copied to the phone is deleted: one downloaded,
                                // not skipped at the first scan.
                                if (key in downloaded && key !in skipped &&
                                    t in 1 until cleanupCutoff && dev.deleteObject(handle)) {
                                    onLog("🗑️ Kameradan silindi: $name")
                                    // The handle no longer exists on the camera, so it is removed
                                    // from the session set.
                                    seenHandles.remove(handle)
                                    anyNew = true
                                    continue
                                }
                            }
                            if (handle in seenHandles) continue
                            // Non-JPEG objects are marked seen so they are skipped for the rest of
                            // the session.
                            if (!isJpeg) { seenHandles.add(handle); continue }
                            if (firstScan) {
                                // Putting the key in both sets keeps the photo from being
                                // downloaded and also keeps cleanup from deleting it.
                                downloaded.add(key)
                                skipped.add(key)
                                seenHandles.add(handle)
                                anyNew = true
                            } else if (key !in downloaded) {
                                if (downloadObject(dev, handle, name, info.compressedSize)) {
                                    downloaded.add(key)
                                    anyNew = true
                                }
                                // A failed download still marks the handle seen. The key stays out
                                // of downloaded, so the photo is tried again only in a later
                                // session.
                                seenHandles.add(handle)
                            } else {
                                seenHandles.add(handle)
                            }
                        }
                    }
                    if (firstScan) {
                        onLog("ℹ️ Kameradaki ${downloaded.size} mevcut fotoğraf atlandı.")
                        firstScan = false
                        // Forcing anyNew makes sure the skip marks are saved even when no objects
                        // were found.
                        anyNew = true
                    }
                    if (doCleanup) lastCleanupAt = System.currentTimeMillis()
                    if (anyNew) persistDownloaded(prefs)
                } catch (e: Exception) {
                    onLog("⚠️ Kamera tarama hatası: ${e.message}")
                }
                // The interrupt sent by disconnect ends the sleep, and the loop exits at once.
                try { Thread.sleep(2000) } catch (e: InterruptedException) { break }
            }
        }
    }

    /**
     * Returns true when dest ends up holding data, including when an identical file was already
     * there.
     */
    private fun downloadObject(dev: MtpDevice, handle: Int, fileName: String, size: Int): Boolean {
        return try {
            // Only the last path segment is kept. For example, "a/b.jpg" becomes "b.jpg".
            val localName = File(fileName).name
            if (localName.isEmpty() || localName == "." || localName == "..") {
                onLog("❌ Geçersiz dosya adı: $fileName")
                return false
            }
            if (!destDir.exists()) destDir.mkdirs()
            var dest = File(destDir, localName)
            if (dest.exists()) {
                // Aynı boyutta tam bir kopya varsa tekrar uğraşma. Farklı boyutlu dosya -> yeni ad; boş kopya -> sil, baştan al.
                if (dest.length() == size.toLong() && dest.length() > 0) return true
                if (dest.length() > 0) dest = uniqueFile(destDir, localName) else dest.delete()
            }
            // The canonical path must lie strictly inside destDir, so a name that resolves outside
            // it is rejected.
            if (!dest.canonicalPath.startsWith(destDir.canonicalPath + File.separator)) {
                onLog("❌ Geçersiz dosya adı: $fileName")
                return false
            }
            onLog("📥 İndiriliyor: $fileName (${size / 1024} KB)")
            // Önce importFile() deneniyor, başarısız olursa getObject() byte-array yolu deneniyor.
            var ok = dev.importFile(handle, dest.absolutePath)
            if (!ok) {
                // The in-memory fallback only runs for sizes from 1 to 50,000,000 bytes. A size of
                // 0 or anything larger leaves ok false.
                if (size in 1..50_000_000) {
                    val data = dev.getObject(handle, size)
                    if (data != null) { dest.writeBytes(data); ok = true }
                }
            }
            // A zero-length result is treated as a failure and the file is deleted, so the next
            // attempt starts from scratch.
            if (ok && dest.exists() && dest.length() > 0) {
                onLog("💾 Telefona kaydedildi: ${dest.name}")
                true
            } else {
                onLog("❌ Kamera kopyalama hatası: $fileName")
                if (dest.exists()) dest.delete()
                false
            }
        } catch (e: Exception) {
            onLog("❌ İndirme hatası: $fileName - ${e.message}")
            false
        }
    }

    /**
     * Numbered names are tried until a free one is found. "IMG.JPG" gives IMG_1.JPG, then
     * IMG_2.JPG. A name without a dot keeps the whole name as its base, so "README" gives
     * README_1.
     */
    private fun uniqueFile(dir: File, fileName: String): File {
        val base = fileName.substringBeforeLast('.', fileName)
        val ext = fileName.substringAfterLast('.', "")
        var i = 1
        while (true) {
            val f = if (ext.isEmpty()) File(dir, "${base}_$i") else File(dir, "${base}_$i.$ext")
            if (!f.exists()) return f
            i++
        }
    }

    private fun persistDownloaded(prefs: SharedPreferences) {
        // The oldest keys go first, because LinkedHashSet iterates in insertion order. For
        // example, with 5003 keys the first 3 inserted are removed.
        if (downloaded.size > 5000) {
            val drop = downloaded.size - 5000
            val it = downloaded.iterator()
            var n = 0
            while (it.hasNext() && n < drop) { it.next(); it.remove(); n++ }
        }
        // Copies are stored so the sets handed to SharedPreferences are never changed afterwards.
        // apply writes asynchronously.
        prefs.edit().putStringSet("downloaded_ids", HashSet(downloaded))
            .putStringSet("skipped_ids", HashSet(skipped)).apply()
    }

    fun disconnect() {
        // The flag is cleared and the poll thread is waited for before the device is closed, so
        // the loop stops between objects and no MTP call is running when the device closes.
        isListening = false
        // The interrupt wakes the loop from its sleep, and join waits until the loop has returned.
        val poller = pollThread
        poller?.interrupt()
        pollThread = null
        poller?.join()
        // Closing and clearing happen under the lock so they cannot interleave with connectDevice
        // assigning a new device.
        synchronized(connectLock) {
            try { mtpDevice?.close() } catch (_: Exception) {}
            mtpDevice = null
            seenHandles.clear()
        }
    }

    /**
     * After this call no further permission or detach broadcasts reach the instance.
     */
    fun destroy() {
        disconnect()
        try { context.unregisterReceiver(usbReceiver) } catch (_: Exception) {}
    }
}

package com.valredor.camera

import android.content.Context
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbManager
import android.mtp.MtpConstants
import android.mtp.MtpDevice
import android.mtp.MtpObjectInfo
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.util.ReflectionHelpers
import java.io.File

/**
 * Stand-in for the USB camera, a device that is not part of this project. A Robolectric shadow of
 * android.mtp.MtpDevice (listed in robolectric.properties) that serves the top-level files of a folder
 * as the camera's one storage: JPEGs in the JPEG format, other files in another, sizes and dates
 * from the files. [plugIn] attaches such a camera (Sony's vendor id) to Robolectric's UsbManager.
 */
@Implements(MtpDevice::class)
class ShadowMtpDevice {
    /** Like a real device, a closed one fails every transfer, also one that was already running. */
    @Volatile private var closed = false

    @Implementation fun open(connection: UsbDeviceConnection): Boolean = storage != null

    @Implementation fun close() { closed = true }

    @Implementation fun getStorageIds(): IntArray = intArrayOf(STORAGE_ID)

    /**
     * All three arguments are ignored. MtpDevice filters by storage, format and parent handle, but
     * this always lists every top-level file.
     */
    @Implementation fun getObjectHandles(storageId: Int, format: Int, objectHandle: Int): IntArray =
        storage!!.listFiles()!!.filter { it.isFile }.map { handleOf(it.name) }.toIntArray()

    @Implementation fun getObjectInfo(objectHandle: Int): MtpObjectInfo? {
        val file = fileOf(objectHandle) ?: return null
        val jpeg = file.extension.lowercase() in setOf("jpg", "jpeg")
        return MtpObjectInfo.Builder().setObjectHandle(objectHandle).setStorageId(STORAGE_ID).setName(file.name)
            .setFormat(if (jpeg) MtpConstants.FORMAT_EXIF_JPEG else MtpConstants.FORMAT_UNDEFINED)
            .setCompressedSize(file.length()).setDateCreated(file.lastModified()).setDateModified(file.lastModified())
            .build()
    }

    @Implementation fun importFile(objectHandle: Int, destPath: String): Boolean {
        whileImporting?.invoke()
        return !closed && fileOf(objectHandle)?.copyTo(File(destPath), overwrite = true) != null
    }

    @Implementation fun getObject(objectHandle: Int, objectSize: Int): ByteArray? =
        if (closed) null else fileOf(objectHandle)?.readBytes()

    /**
     * This deletes even after close(), where a closed MtpDevice fails.
     */
    @Implementation fun deleteObject(objectHandle: Int): Boolean = fileOf(objectHandle)?.delete() ?: false

    companion object {
        private const val STORAGE_ID = 0x00010001
        private var storage: File? = null
        /** Object handles stay the same for a file while the camera is plugged in: index + 1. */
        private val names = mutableListOf<String>()
        /** Runs inside each importFile call, while the transfer is under way. */
        @Volatile var whileImporting: (() -> Unit)? = null

        @Synchronized private fun handleOf(name: String): Int =
            names.indexOf(name).let { if (it >= 0) it + 1 else { names += name; names.size } }

        @Synchronized private fun fileOf(handle: Int): File? =
            names.getOrNull(handle - 1)?.let { File(storage, it) }?.takeIf { it.isFile }

        /** Plugs in a camera whose storage is [dir]; without [permission] the app has to ask for it. */
        @Synchronized fun plugIn(context: Context, dir: File, permission: Boolean = true): UsbDevice {
            storage = dir
            names.clear()
            whileImporting = null
            val reader = ReflectionHelpers.createNullProxy(Class.forName("android.hardware.usb.IUsbSerialReader"))
            val device = UsbDevice::class.java.declaredConstructors.single { it.parameterCount == 16 }.apply { isAccessible = true }
                .newInstance("/dev/bus/usb/001/002", 0x054C, 0x0994, 0, 0, 0, "Sony", "Kamera", "1.0",
                    arrayOf<UsbConfiguration>(), reader, false, false, false, false, false) as UsbDevice
            shadowOf(context.getSystemService(UsbManager::class.java)).addOrUpdateUsbDevice(device, permission)
            return device
        }
    }
}

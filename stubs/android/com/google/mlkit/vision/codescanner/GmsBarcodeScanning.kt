package com.google.mlkit.vision.codescanner

import android.content.Context
import com.google.android.gms.tasks.Task
import com.google.mlkit.common.MlKitException
import com.google.mlkit.vision.barcode.common.Barcode

/** Stand-in for Google's code scanner (play-services-code-scanner): scans the text held [inFrontOfCamera]; none is a cancel. */
object GmsBarcodeScanning {
    /** The text of the QR code before the camera, or null when the user backs out. */
    @Volatile
    var inFrontOfCamera: String? = null

    /** False as on a device where the scanner module is not installed. */
    @Volatile
    var moduleAvailable: Boolean = true

    @JvmStatic
    fun getClient(context: Context): GmsBarcodeScanner = object : GmsBarcodeScanner {
        override fun startScan(): Task<Barcode> {
            if (!moduleAvailable) {
                val error = MlKitException("Waiting for the code scanner module to be downloaded", MlKitException.CODE_SCANNER_UNAVAILABLE)
                return Task(null, error, false)
            }
            val text = inFrontOfCamera ?: return Task(null, null, true)
            return Task(Barcode(text), null, false)
        }
    }
}

/** Opens the code scanner. */
interface GmsBarcodeScanner {
    fun startScan(): Task<Barcode>
}

/*
 * Turns ML Kit's callback-based scan task into a suspend call that resumes once from the
 * completion listener. It maps the outcome to a QrCodeScanResult: the raw text, cancelled,
 * unavailable, or a failure with a message.
 */
package dev.brinotec.kestrel.core.cloud

import android.content.Context
import com.google.mlkit.common.MlKitException
import com.google.mlkit.vision.codescanner.GmsBarcodeScanning
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Scans with Google's code scanner, which runs in Play services (no camera permission needed).
 */
internal class GmsQrCodeScanner(private val context: Context) : QrCodeScanner {
    override suspend fun scan(): QrCodeScanResult = suspendCancellableCoroutine { continuation ->
        GmsBarcodeScanning.getClient(context).startScan().addOnCompleteListener { task ->
            val error = task.exception
            continuation.resume(
                when {
                    // A cancelled task is checked before the exception.
                    task.isCanceled -> QrCodeScanResult.Cancelled
                    // A completed scan without raw text counts as a failure.
                    error == null -> task.result?.rawValue?.let { QrCodeScanResult.Success(it) }
                        ?: QrCodeScanResult.Failure("The QR code holds no text")
                    error !is MlKitException -> QrCodeScanResult.Failure(error.message ?: "Scanning failed")
                    // The user backing out of the scanner is treated like a cancelled task. Other
                    // ML Kit codes fall through to a failure.
                    error.errorCode == MlKitException.CODE_SCANNER_CANCELLED -> QrCodeScanResult.Cancelled
                    error.errorCode == MlKitException.CODE_SCANNER_UNAVAILABLE -> QrCodeScanResult.Unavailable
                    else -> QrCodeScanResult.Failure(error.message ?: "Scanning failed")
                },
            )
        }
    }
}

/*
 * Suspending contract whose scan call resolves to one QrCodeScanResult.
 */
package dev.brinotec.kestrel.core.cloud

interface QrCodeScanner {
    suspend fun scan(): QrCodeScanResult
}

/*
 * Closed set of scan outcomes; only Success carries raw text and only Failure carries a message.
 */
package dev.brinotec.kestrel.core.cloud

sealed interface QrCodeScanResult {
    data class Success(val rawValue: String) : QrCodeScanResult
    data object Cancelled : QrCodeScanResult
    data object Unavailable : QrCodeScanResult
    data class Failure(val message: String) : QrCodeScanResult
    data object ScannerDownloadFailed : QrCodeScanResult
}

package dev.brinotec.kestrel.core.cloud

import android.net.Uri
import android.os.Build
import dev.brinotec.kestrel.BuildConfig
import kotlinx.coroutines.delay
import kotlinx.serialization.json.Json

/**
 * Signs in with the QR code the web app shows: it holds the API base URL and a secret. The app
 * claims the login with a verifier challenge, polls until the web app approves or refuses it, and
 * saves the session.
 */
internal class AndroidQrLoginCoordinator(
    private val scanner: QrCodeScanner,
    private val apiClient: CloudApiClient,
    private val setCloudApiBaseUrl: suspend (String) -> Unit,
    private val saveSession: (CloudSession) -> Unit,
) {
    private val json = Json { ignoreUnknownKeys = true }

    /** The signed-in session, or null when the scan was cancelled. */
    suspend fun signIn(): CloudSession? {
        val rawValue = when (val result = scanner.scan()) {
            is QrCodeScanResult.Success -> result.rawValue
            QrCodeScanResult.Cancelled -> return null
            QrCodeScanResult.Unavailable -> throw IllegalStateException("The QR code scanner is not available on this device")
            QrCodeScanResult.ScannerDownloadFailed -> throw IllegalStateException("The QR code scanner could not be downloaded")
            is QrCodeScanResult.Failure -> throw IllegalStateException(result.message)
        }
        val code = Uri.parse(rawValue)
        val apiBaseUrl = code.getQueryParameter("apiBaseUrl")?.trim()?.trimEnd('/')
        val qrSecret = code.getQueryParameter("secret")
        require(code.host == "qr-login" && !apiBaseUrl.isNullOrEmpty() && !qrSecret.isNullOrEmpty()) {
            "This is not a Kestrel sign-in QR code"
        }
        setCloudApiBaseUrl(apiBaseUrl)
        val verifier = randomToken()
        val claim = ClaimAndroidLoginRequest(BuildConfig.VERSION_NAME, Build.MODEL, qrSecret, s256(verifier))
        var response = call(apiBaseUrl, "/v1/android-login/claim", json.encodeToString(claim))
        val poll = json.encodeToString(PollAndroidLoginRequest(qrSecret, verifier))
        // 202 carries a pending answer; 200 the approved session.
        while (response.statusCode != 200) {
            val pending = json.decodeFromString<PendingAndroidLoginResponse>(response.body)
            delay(pending.retryAfterSeconds * 1_000L)
            response = call(apiBaseUrl, "/v1/android-login/poll", poll)
        }
        val session = json.decodeFromString<AndroidLoginSessionResponse>(response.body).toSession()
        saveSession(session)
        return session
    }

    private suspend fun call(apiBaseUrl: String, path: String, body: String): CloudHttpResponse =
        apiClient.rawRequest(apiBaseUrl, path, body, "POST", null).also {
            if (it.statusCode !in CloudApiClient.SUCCESS_STATUS_CODE_RANGE) throw it.toApiException(json)
        }
}

package dev.brinotec.kestrel.core.cloud

import android.content.Context
import android.net.Uri
import android.util.Base64
import dev.brinotec.kestrel.core.data.KestrelPrefs
import java.security.MessageDigest
import java.security.SecureRandom
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.serialization.json.Json

/**
 * Signs in to the cloud service (password with a TOTP or recovery code, OIDC, QR through
 * [AndroidQrSaveSession]) and keeps the one session in the app's private prefs.
 */
class CloudAuthRepository(context: Context) : CloudSyncSessionProvider {
    private val applicationContext = context.applicationContext
    private val prefs = KestrelPrefs(applicationContext)
    private val store = applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    private val json = Json { ignoreUnknownKeys = true }
    internal val apiClient = CloudApiClient(ApiBaseUrlLoader(applicationContext))

    override suspend fun currentSession(): CloudSession? =
        store.getString(KEY_SESSION, null)?.let { runCatching { json.decodeFromString<CloudSession>(it) }.getOrNull() }

    fun saveSession(session: CloudSession) {
        check(store.edit().putString(KEY_SESSION, json.encodeToString(session)).commit()) { "Failed to save the cloud session" }
    }

    suspend fun setCloudApiBaseUrl(url: String) = prefs.setCloudApiBaseUrl(url.trim())

    suspend fun loginWithTotp(username: String, password: String, code: String): CloudSession =
        login(PasswordLoginRequest(username.trim(), password, totpCode = code.trim()))

    suspend fun loginWithRecoveryCode(username: String, password: String, recoveryCode: String): CloudSession =
        login(PasswordLoginRequest(username.trim(), password, recoveryCode = recoveryCode.trim()))

    private suspend fun login(request: PasswordLoginRequest): CloudSession =
        apiClient.send<CloudAuthResponse>("POST", "/v1/auth/login", json.encodeToString(request))
            .toSession().also(::saveSession)

    /**
     * Remembers a new state and PKCE verifier and returns the authorization URL to open in the
     * browser; the browser comes back through [receiveOidcCallback].
     */
    suspend fun beginOidcLogin(): String {
        val state = randomToken()
        val verifier = randomToken()
        store.edit().putString(KEY_OIDC_STATE, state).putString(KEY_OIDC_VERIFIER, verifier).commit()
        return Uri.parse("${apiClient.normalizedBaseUrl()}/v1/auth/oidc/authorize").buildUpon()
            .appendQueryParameter("response_type", "code")
            .appendQueryParameter("redirect_uri", OIDC_REDIRECT_URI)
            .appendQueryParameter("state", state)
            .appendQueryParameter("code_challenge", s256(verifier))
            .appendQueryParameter("code_challenge_method", "S256")
            .build().toString()
    }

    /**
     * Completes the OIDC login with the callback received last; null when there is none or no
     * login was begun.
     */
    suspend fun resumeOidcLogin(): CloudSession? {
        val callback = pendingOidcCallback.value ?: return null
        pendingOidcCallback.value = null
        val state = store.getString(KEY_OIDC_STATE, null) ?: return null
        val verifier = store.getString(KEY_OIDC_VERIFIER, null) ?: return null
        store.edit().remove(KEY_OIDC_STATE).remove(KEY_OIDC_VERIFIER).commit()
        when (callback) {
            is OidcCallback.Error -> throw IllegalStateException(callback.message)
            is OidcCallback.Success -> {
                check(callback.state == state) { "OIDC sign-in answered another request" }
                val request = OidcTokenRequest(callback.code, verifier, OIDC_REDIRECT_URI)
                return apiClient.send<CloudAuthResponse>("POST", "/v1/auth/oidc/token", json.encodeToString(request))
                    .toSession().also(::saveSession)
            }
        }
    }

    /** Refreshes the stored session; null when there is none or the service refused it. */
    suspend fun refreshSession(): CloudSession? = currentSession()?.let { refreshSessionIfCurrent(it) }

    override suspend fun refreshSessionIfCurrent(session: CloudSession): CloudSession? {
        if (currentSession()?.sessionId != session.sessionId) return null
        val request = RefreshSessionRequest(session.refreshToken)
        return try {
            apiClient.send<CloudAuthResponse>("POST", "/v1/auth/refresh", json.encodeToString(request))
                .toSession().also(::saveSession)
        } catch (error: CloudApiException) {
            if (error.statusCode != 401) throw error
            // The service no longer knows this session: it is gone here too.
            store.edit().remove(KEY_SESSION).commit()
            null
        }
    }

    /** Revokes the stored session at the service, then forgets it. */
    suspend fun signOut() {
        val session = currentSession() ?: return
        withAuthorizedSession(this, session) {
            apiClient.send<RevokeSessionResponse>("DELETE", "/v1/auth/sessions/${it.sessionId}", accessToken = it.accessToken)
        }
        store.edit().remove(KEY_SESSION).commit()
    }

    companion object {
        /** Declared for MainActivity in the manifest. */
        const val OIDC_REDIRECT_URI = "kestrel://oidc/callback"
        private const val PREFS_NAME = "kestrel_cloud_auth"
        private const val KEY_SESSION = "session"
        private const val KEY_OIDC_STATE = "oidc_state"
        private const val KEY_OIDC_VERIFIER = "oidc_verifier"
        private val pendingOidcCallback = MutableStateFlow<OidcCallback?>(null)

        /** The OIDC callback not yet resumed; the cloud card resumes the login when it is set. */
        val oidcCallback: StateFlow<OidcCallback?> get() = pendingOidcCallback

        /** Keeps [uri] when it is the OIDC redirect; anything else is ignored. */
        fun receiveOidcCallback(uri: Uri?) {
            if (uri == null || !uri.toString().startsWith(OIDC_REDIRECT_URI)) return
            val code = uri.getQueryParameter("code")
            val state = uri.getQueryParameter("state")
            pendingOidcCallback.value = if (code != null && state != null) {
                OidcCallback.Success(code, state)
            } else {
                OidcCallback.Error(uri.getQueryParameter("error_description") ?: uri.getQueryParameter("error") ?: "OIDC sign-in failed")
            }
        }
    }
}

/** A random URL-safe token, used as a state or PKCE verifier. */
internal fun randomToken(): String =
    Base64.encodeToString(ByteArray(32).also(SecureRandom()::nextBytes), Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)

/** The S256 challenge of [verifier]: its SHA-256, base64url without padding. */
internal fun s256(verifier: String): String = Base64.encodeToString(
    MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray()),
    Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP,
)

package dev.brinotec.kestrel.core.cloud

import kotlinx.serialization.Serializable

/** A password sign-in with exactly one of a TOTP code or a recovery code. */
@Serializable
internal data class PasswordLoginRequest(
    val username: String,
    val password: String,
    val totpCode: String? = null,
    val recoveryCode: String? = null,
)

@Serializable
internal data class RefreshSessionRequest(val refreshToken: String)

/** Exchanges the authorization code; the verifier proves this app began the login. */
@Serializable
internal data class OidcTokenRequest(val code: String, val codeVerifier: String, val redirectUri: String)

@Serializable
internal data class CloudSessionPayload(val id: String, val accessToken: String, val refreshToken: String)

/** The answer to a sign-in, a refresh and an OIDC code exchange. */
@Serializable
internal data class CloudAuthResponse(val user: UserPayload, val session: CloudSessionPayload) {
    fun toSession() = CloudSession(session.id, user.username, session.accessToken, session.refreshToken)
}

/** Asks whether the claimed QR login was approved; only the claimer knows [verifier]. */
@Serializable
internal data class PollAndroidLoginRequest(val qrSecret: String, val verifier: String)

/** The answer to a poll once the web app approved the QR login. */
@Serializable
internal data class AndroidLoginSessionResponse(val user: AndroidLoginUser, val session: CloudSessionPayload) {
    fun toSession() = CloudSession(session.id, user.username, session.accessToken, session.refreshToken)
}

package dev.brinotec.kestrel.core.cloud

suspend fun <T> withAuthorizedSession(
  authRepository: CloudSyncSessionProvider,
  session: CloudSession,
  block: suspend (CloudSession) -> T,
): T {
  try {
    return block(session)
  } catch (error: CloudApiException) {
    // Only a 401 leads to a retry. The block runs at most twice, so a second 401 reaches the
    // caller.
    if (error.statusCode != 401) {
      throw error
    }
  }
  // Unauthorized: refresh the session (or reuse the current one with the same id) and retry once
  val refreshed = authRepository.refreshSessionIfCurrent(session)
  // A current session with a different id is never used for the retry.
  val currentSession = refreshed ?: authRepository.currentSession()?.takeIf { it.sessionId == session.sessionId }
    ?: throw IllegalStateException("Session expired. Please sign in again.")
  return block(currentSession)
}

package dev.brinotec.kestrel.core.cloud

/**
 * A bound reference to `CloudAuthRepository.saveSession`, used as the
 * `(CloudSession) -> Unit` callback of the Android QR coordinator.
 */
internal class AndroidQrSaveSession(private val receiver: CloudAuthRepository) : (CloudSession) -> Unit {
  /**
   * Forwards unchanged; any exception from saveSession reaches the coordinator.
   */
  override fun invoke(session: CloudSession) {
    receiver.saveSession(session)
  }
}

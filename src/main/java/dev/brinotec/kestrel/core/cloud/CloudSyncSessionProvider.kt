package dev.brinotec.kestrel.core.cloud

/**
 * Hands the stored cloud session to the code that calls the service with it.
 */
interface CloudSyncSessionProvider {
    suspend fun currentSession(): CloudSession?

    /**
     * Refreshes [session] only while it is still the stored one; null when it is not, or when the
     * service no longer accepts it.
     */
    suspend fun refreshSessionIfCurrent(session: CloudSession): CloudSession?
}

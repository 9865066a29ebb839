package dev.brinotec.kestrel.core.cloud

/**
 * The cloud sync of the library (job 15). Only the call the sign-in actions make is here yet.
 */
class CloudSyncRepository {
    suspend fun syncNow() {
    }
}

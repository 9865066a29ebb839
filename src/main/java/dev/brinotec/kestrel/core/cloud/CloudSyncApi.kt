/*
 * Suspending contract for cloud sync: an initial bootstrap, fetching changes since a given string
 * value, and uploading a request, each call taking an access token.
 */
package dev.brinotec.kestrel.core.cloud

interface CloudSyncApi {
    suspend fun bootstrap(accessToken: String): CloudBootstrapResponse
    suspend fun getChanges(accessToken: String, since: String): CloudChangesResponse
    suspend fun upload(accessToken: String, request: CloudSyncUploadRequest): CloudSyncUploadResponse
}

/*
 * Maps each CloudSyncApi call to one request on the shared client with the given access token. The
 * client encodes bodies and decodes answers.
 */
package dev.brinotec.kestrel.core.cloud

import java.net.URLEncoder

/** [CloudSyncApi] over the service's `/v1/sync` endpoints. */
internal class HttpCloudSyncApi(private val client: CloudApiClient) : CloudSyncApi {
    override suspend fun bootstrap(accessToken: String): CloudBootstrapResponse =
        client.send("GET", "/v1/sync/bootstrap", accessToken = accessToken)

    /**
     * The cursor is URL-encoded so characters such as & or + stay inside the since value.
     */
    override suspend fun getChanges(accessToken: String, since: String): CloudChangesResponse =
        client.send("GET", "/v1/sync/changes?since=${URLEncoder.encode(since, "UTF-8")}", accessToken = accessToken)

    override suspend fun upload(accessToken: String, request: CloudSyncUploadRequest): CloudSyncUploadResponse =
        client.send("POST", "/v1/sync/upload", client.json.encodeToString(request), accessToken)
}

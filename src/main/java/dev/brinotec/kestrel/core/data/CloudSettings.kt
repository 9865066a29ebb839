/*
 * Serializable cloud settings holding the API base URL, which takes the companion constant when
 * the field is absent from decoded input.
 */
package dev.brinotec.kestrel.core.data

import kotlinx.serialization.Serializable

/** Cloud connection settings. */
@Serializable
data class CloudSettings(
    val apiBaseUrl: String = DEFAULT_API_BASE_URL,
) {
    companion object {
        const val DEFAULT_API_BASE_URL = "https://api.example"
    }
}

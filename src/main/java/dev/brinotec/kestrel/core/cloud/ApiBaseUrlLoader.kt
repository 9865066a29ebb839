/*
 * Reads the API base URL from stored cloud settings, building a new KestrelPrefs on each call.
 */
package dev.brinotec.kestrel.core.cloud

import android.content.Context
import dev.brinotec.kestrel.core.data.KestrelPrefs

internal class ApiBaseUrlLoader(
    private val applicationContext: Context,
) : suspend () -> String {
    override suspend fun invoke(): String = KestrelPrefs(applicationContext).cloudSettingsValue().apiBaseUrl
}

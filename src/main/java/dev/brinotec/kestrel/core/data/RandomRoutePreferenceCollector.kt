/*
 * Decodes each JSON string, which may be null, into a RandomRoutePreference with the json instance
 * from prefs.
 */
package dev.brinotec.kestrel.core.data

import kotlinx.coroutines.flow.FlowCollector

/** [RandomRoutePreferenceFlow] 的内部收集器,把 JSON 字符串 emit 转成 [RandomRoutePreference]. */
internal class RandomRoutePreferenceCollector(
    private val downstream: FlowCollector<RandomRoutePreference>,
    private val prefs: KestrelPrefs,
) : FlowCollector<String?> {
    /**
     * The downstream type is non-null, so a null string still yields a preference from
     * decodeRandomRoutePreference.
     */
    override suspend fun emit(value: String?) {
        downstream.emit(decodeRandomRoutePreference(value, prefs.json))
    }
}

/*
 * Turns each DataStore Preferences snapshot into the string stored under Keys.RANDOM_ROUTE_PREF.
 */
package dev.brinotec.kestrel.core.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

/** [RandomRouteJsonFlow] 的内部收集器,把 [Preferences] emit 解包成 JSON 字符串. */
internal class RandomRouteJsonCollector(
    private val downstream: FlowCollector<String?>,
) : FlowCollector<Preferences> {
    /**
     * A missing key emits null, and every snapshot is forwarded even when the string is unchanged.
     */
    override suspend fun emit(value: Preferences) {
        downstream.emit(value[Keys.RANDOM_ROUTE_PREF])
    }
}

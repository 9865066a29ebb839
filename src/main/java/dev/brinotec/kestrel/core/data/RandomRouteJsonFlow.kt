package dev.brinotec.kestrel.core.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * 从 [Preferences] Flow 派生的 「随机路线参数 JSON」 Flow。 把 [Preferences] 取单个 key 平铺成 [String],
 * 让下一层只持有实际关心的字段. 字段不存在时 emit null.
 */
internal class RandomRouteJsonFlow(
    private val source: Flow<Preferences>,
) : Flow<String?> {
    /**
     * Cold flow: every collect call starts its own collection of source with a fresh collector, so
     * collectors share no state.
     */
    override suspend fun collect(collector: FlowCollector<String?>) {
        source.collect(RandomRouteJsonCollector(collector))
    }
}

package dev.brinotec.kestrel.core.data

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * 把 JSON 字符串 Flow 转成 [RandomRoutePreference] Flow, 解码使用 [KestrelPrefs] 的 json 实例.
 */
internal class RandomRoutePreferenceFlow(
    private val source: Flow<String?>,
    private val prefs: KestrelPrefs,
) : Flow<RandomRoutePreference> {
    /**
     * Each collect wraps its collector anew; exactly one decoded value is emitted per upstream
     * string, null included.
     */
    override suspend fun collect(collector: FlowCollector<RandomRoutePreference>) {
        source.collect(RandomRoutePreferenceCollector(collector, prefs))
    }
}

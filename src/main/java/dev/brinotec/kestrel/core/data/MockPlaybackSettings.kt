/*
 * Holds the serializable progress write interval, in seconds, for mock playback. normalized()
 * clamps it through the companion's clampProgressWriteIntervalSeconds.
 */
package dev.brinotec.kestrel.core.data

import kotlinx.serialization.Serializable

/**
 * 模拟播放的内部执行参数.
 *
 * @property progressWriteIntervalSeconds 进度写盘间隔, 单位秒。 默认 5 秒,
 *   [normalized] 后限制在 1..60 之间.
 */
@Serializable
data class MockPlaybackSettings(
    val progressWriteIntervalSeconds: Int = DEFAULT_PROGRESS_WRITE_INTERVAL_SECONDS,
) {
    /**
     * The constructor does not clamp, so callers need this to get a value in range. It returns a
     * copy: 0 becomes 1, 90 becomes 60, and 5 stays 5.
     */
    fun normalized(): MockPlaybackSettings =
        copy(
            progressWriteIntervalSeconds =
                clampProgressWriteIntervalSeconds(progressWriteIntervalSeconds),
        )

    companion object {
        const val DEFAULT_PROGRESS_WRITE_INTERVAL_SECONDS = 5
        const val MAX_PROGRESS_WRITE_INTERVAL_SECONDS = 60
        const val MIN_PROGRESS_WRITE_INTERVAL_SECONDS = 1

        // coerceIn keeps the result within 1..60, so any negative input also becomes 1.
        fun clampProgressWriteIntervalSeconds(seconds: Int): Int =
            seconds.coerceIn(
                minimumValue = MIN_PROGRESS_WRITE_INTERVAL_SECONDS,
                maximumValue = MAX_PROGRESS_WRITE_INTERVAL_SECONDS,
            )
    }
}

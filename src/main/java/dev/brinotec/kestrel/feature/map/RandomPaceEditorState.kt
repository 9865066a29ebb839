/*
 * Edits a random pace range and pace-change interval as text, and previews a run plan's pace
 * sections. RandomPaceEditorState keeps four raw strings in Compose state. RandomPaceEditor writes
 * filtered edits into those strings and reads settings on each recomposition to decide whether to
 * show the error line. settings parses the strings and builds RandomPaceSettings, giving null when
 * any parse or the constructor fails. PacePlanPreview only reads a TrackRunPlan and lists up to
 * eight sections.
 */
package dev.brinotec.kestrel.feature.map

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import dev.brinotec.kestrel.core.location.RandomPaceSettings
import dev.brinotec.kestrel.core.location.TrackRunPlan
import dev.brinotec.kestrel.core.location.formatPaceKmh
import dev.brinotec.kestrel.core.location.parsePaceSeconds
import kotlin.math.roundToInt

/**
 * The fields hold raw text, so partial input such as "5:" can sit in a field until it parses. The
 * defaults are 5:30 to 6:30 pace and an interval of 3 to 8.
 */
internal class RandomPaceEditorState {
    var fastest by mutableStateOf("5:30")
    var slowest by mutableStateOf("6:30")
    var minimumInterval by mutableStateOf("3")
    var maximumInterval by mutableStateOf("8")
    val settings: RandomPaceSettings?
        get() {
            val fast = parsePaceSeconds(fastest) ?: return null
            val slow = parsePaceSeconds(slowest) ?: return null
            val min = minimumInterval.toIntOrNull() ?: return null
            val max = maximumInterval.toIntOrNull() ?: return null
            // runCatching turns any exception thrown by the RandomPaceSettings constructor into
            // null. A rejected combination then shows the error text instead of crashing the
            // composition.
            return runCatching { RandomPaceSettings(fast, slow, min, max) }.getOrNull()
        }
}

@Composable
internal fun RandomPaceEditor(state: RandomPaceEditorState) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("随机配速范围", style = MaterialTheme.typography.titleMedium)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // The pace fields only cap the text at 5 characters. Checking the format is left to
            // parsePaceSeconds.
            OutlinedTextField(
                value = state.fastest,
                onValueChange = { state.fastest = it.take(5) },
                modifier = Modifier.weight(1f),
                label = { Text("最快") },
                singleLine = true,
                supportingText = { Text("m:ss") },
            )
            OutlinedTextField(
                value = state.slowest,
                onValueChange = { state.slowest = it.take(5) },
                modifier = Modifier.weight(1f),
                label = { Text("最慢") },
                singleLine = true,
                supportingText = { Text("m:ss") },
            )
        }
        Text("随机换速间隔", style = MaterialTheme.typography.titleMedium)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // The interval fields drop every non-digit character and keep at most 3 characters.
            OutlinedTextField(
                value = state.minimumInterval,
                onValueChange = { value -> state.minimumInterval = value.filter(Char::isDigit).take(3) },
                modifier = Modifier.weight(1f),
                label = { Text("最短") },
                singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            )
            OutlinedTextField(
                value = state.maximumInterval,
                onValueChange = { value -> state.maximumInterval = value.filter(Char::isDigit).take(3) },
                modifier = Modifier.weight(1f),
                label = { Text("最长") },
                singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            )
        }
        Text(
            "默认每 3–8 秒随机调整，单次小幅变化，后半程整体渐慢；配速始终在范围内。间隔上下限相同为固定间隔。" +
                "最后一段到目标距离即停止。",
            style = MaterialTheme.typography.bodySmall,
        )
        // settings is recomputed on each read. Because the fields are snapshot state, every edit
        // recomposes this block and rechecks validity.
        if (state.settings == null) {
            Text(
                "配速请填 3:00–20:00，最快不慢于最慢；间隔请填 3–300 秒，最短不大于最长。",
                color = MaterialTheme.colorScheme.error,
                modifier = Modifier.fillMaxWidth(),
            )
        }
    }
}

@Composable
fun PacePlanPreview(plan: TrackRunPlan) {
    // A plan with randomPaceSettings is treated as timed. Its rows are labelled as segments and
    // include a duration. Other plans are labelled per lap.
    val isTimed = plan.randomPaceSettings != null
    val preview = plan.paceSections.take(8).mapIndexed { index, section ->
        val speedKmh = plan.baseSpeedKmh * section.speedFactor
        // A section's length is its endMeters minus the previous section's endMeters. The previous
        // end is 0.0 for the first section.
        val previousEnd = plan.paceSections.getOrNull(index - 1)?.endMeters ?: 0.0
        // The km/h speed is divided by 3.6 to get metres per second. For example, 400 m at 12 km/h
        // is 400 / 3.333 = 120 seconds.
        val seconds = ((section.endMeters - previousEnd) / (speedKmh / 3.6)).roundToInt()
        if (isTimed) {
            "第 ${index + 1} 段：${formatPaceKmh(speedKmh)} / 公里 · $seconds 秒"
        } else {
            "第 ${index + 1} 圈：${formatPaceKmh(speedKmh)} / 公里"
        }
    }
    Text(
        text = preview.joinToString("\n"),
        style = MaterialTheme.typography.bodySmall,
    )
    // The count note appears only when sections were cut off. For example, 20 sections show "8 of
    // 20".
    if (plan.paceSections.size > preview.size) {
        Text(
            "预览前 ${preview.size} ${if (isTimed) "段" else "圈"}，" +
                "完整计划共 ${plan.paceSections.size} ${if (isTimed) "段" else "圈"}",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

/*
 * Lets the user type a random-route distance and variation as text, and shows whether together
 * they form valid RandomDistanceSettings. RandomDistanceEditorState keeps the raw strings in
 * Compose state, and its settings getter re-parses them on every read. RandomDistanceEditor writes
 * the fields and reads settings during composition to choose between an error hint and the
 * resulting target range.
 */
package dev.brinotec.kestrel.feature.map

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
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
import dev.brinotec.kestrel.core.location.RandomDistanceSettings

/**
 * Holds input as strings rather than numbers, so partial text such as an empty field or a lone
 * minus sign survives recomposition until it parses.
 */
internal class RandomDistanceEditorState {
    var kilometers: String by mutableStateOf("5")
    var variation: String by mutableStateOf("2.5")

    /**
     * Null when either field fails to parse or RandomDistanceSettings throws. With the defaults,
     * requestedMeters is 5000.0 and variationPercent is 2.5.
     */
    val settings: RandomDistanceSettings?
        get() {
            // Trimming lets " 1.5 " parse, and 1.5 km becomes requestedMeters 1500.0.
            val distanceKm = kilometers.trim().toDoubleOrNull() ?: return null
            val variationPercent = variation.trim().toDoubleOrNull() ?: return null
            // Any exception from the constructor becomes null, which the editor shows as the error
            // hint.
            return runCatching {
                RandomDistanceSettings(
                    requestedMeters = distanceKm * 1000.0,
                    variationPercent = variationPercent,
                )
            }.getOrNull()
        }
}

@Composable
internal fun RandomDistanceEditor(state: RandomDistanceEditorState) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            OutlinedTextField(
                value = state.kilometers,
                onValueChange = { state.kilometers = it.take(10) },
                label = { Text("公里数") },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                singleLine = true,
                modifier = Modifier.weight(1F)
            )
            OutlinedTextField(
                value = state.variation,
                onValueChange = { state.variation = it.take(6) },
                label = { Text("浮动 %") },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                singleLine = true,
                modifier = Modifier.weight(1F)
            )
        }
        val settings = state.settings
        if (settings == null) {
            Text(
                "公里数请填 0.1–20，可输入小数；浮动请填 0–5%。",
                color = MaterialTheme.colorScheme.error
            )
        } else {
            // %% prints a literal percent sign, and %.3f shows kilometres to three decimals in the
            // default locale, so 4875 metres prints as 4.875.
            Text(
                "本次目标范围 %.3f–%.3f 公里；填 0%% 则精确按输入距离停止。".format(
                    settings.minimumMeters / 1_000.0,
                    settings.maximumMeters / 1_000.0
                ),
                style = MaterialTheme.typography.bodySmall
            )
        }
    }
}

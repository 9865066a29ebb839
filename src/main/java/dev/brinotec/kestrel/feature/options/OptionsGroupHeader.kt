/*
 * Renders the header row of a collapsible options group, with a title, a second line, an optional
 * error line and a toggle button. The caller owns the expanded state, and every change goes out
 * through onExpandedChange, from both the button and the system back gesture.
 */
package dev.brinotec.kestrel.feature.options

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.dp

@Composable
fun OptionsGroupHeader(
    group: OptionsGroup,
    summary: String,
    expanded: Boolean,
    onExpandedChange: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
    error: String? = null
) {
    // Back is intercepted only while the group is open and not open by default, so back collapses
    // it instead of leaving the screen.
    BackHandler(enabled = expanded && !group.defaultExpanded) {
        onExpandedChange(false)
    }
    Row(
        modifier = modifier
            .fillMaxWidth()
            .padding(top = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // weight(1f) gives the text column all width left after the button, which keeps the button
        // at the row's end.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(2.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Text(text = group.title, style = MaterialTheme.typography.titleMedium)
            // The second line shows the group subtitle when open and the caller's summary when
            // closed.
            Text(
                text = if (expanded) group.subtitle else summary,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall
            )
            // The error line appears only while collapsed and non-null, so an open header never
            // shows it.
            if (!expanded && error != null) {
                Text(
                    text = error,
                    modifier = Modifier.semantics {
                        // An assertive live region makes accessibility services announce the error
                        // as soon as it appears or changes.
                        liveRegion = LiveRegionMode.Assertive
                    },
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }
        // heightIn(min = 48.dp) keeps the touch target at least 48dp tall even when the label is
        // short.
        TextButton(
            onClick = { onExpandedChange(!expanded) },
            modifier = Modifier
                .heightIn(min = 48.dp)
                .semantics {
                    // Screen readers hear the expanded or collapsed state as the button's state
                    // description, in addition to its label.
                    stateDescription = optionsDisclosureStateDescription(expanded)
                }
        ) {
            Text(if (expanded) "收起" else "展开")
        }
    }
}

/*
 * Renders a collapsible options card with a header row (icon badge, title, toggle button), a
 * summary line, and, only while expanded, a divider, the subtitle and the caller's content. The
 * expanded state is hoisted: the card only reports requested changes through onExpandedChange, and
 * the parent must pass the new value back in. Depending on font scale, the single toggle button
 * sits either in the header row or below the summary. It holds a focus requester so focus can
 * return to it when the card collapses.
 */
package dev.brinotec.kestrel.feature.options

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.dp
import dev.brinotec.kestrel.ui.components.KestrelCard
import dev.brinotec.kestrel.ui.components.KestrelIconBadge
import dev.brinotec.kestrel.ui.components.KestrelIcons

@Composable
internal fun OptionsDisclosureCard(
    title: String,
    subtitle: String,
    summary: String,
    expanded: Boolean,
    onExpandedChange: (Boolean) -> Unit,
    icon: ImageVector = KestrelIcons.settingsOutlined,
    content: @Composable () -> Unit,
) {
    // Remembered so the same requester survives recomposition and stays attached to whichever
    // placement of the toggle is composed.
    val focusRequester = remember { FocusRequester() }
    // For example, a font scale of 1.5 exceeds 1.3, so the toggle moves below the summary instead
    // of crowding the title; at 1.0 it stays in the header.
    val largeTextHeaderAction = LocalDensity.current.fontScale > 1.3f
    // Keeps the previous value so a first composition with expanded false does not take focus;
    // only a true-to-false change does.
    val wasExpanded = remember { mutableStateOf(expanded) }
    LaunchedEffect(expanded) {
        // Move focus back to the change button when the card collapses.
        if (wasExpanded.value && !expanded) {
            focusRequester.requestFocus()
        }
        // Set after the check, so the next run compares against this run's value.
        wasExpanded.value = expanded
    }
    // Enabled only while expanded, so back presses on a collapsed card go to other handlers.
    BackHandler(enabled = expanded) {
        onExpandedChange(false)
    }
    // Built once so both placements share the same button, focus requester and semantics; at most
    // one branch invokes it per composition.
    val changeAction = @Composable {
        TextButton(
            onClick = { onExpandedChange(!expanded) },
            modifier = Modifier
                .focusRequester(focusRequester)
                .semantics(mergeDescendants = false) {
                    stateDescription = optionsDisclosureStateDescription(expanded)
                },
        ) {
            Text(if (expanded) "取消" else "修改")
        }
    }
    KestrelCard(
        modifier = Modifier.semantics(mergeDescendants = false) {
            stateDescription = optionsDisclosureStateDescription(expanded)
        },
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            KestrelIconBadge(
                imageVector = icon,
                containerColor = MaterialTheme.colorScheme.surfaceContainerLow,
                contentColor = MaterialTheme.colorScheme.primary,
            )
            // weight(1f) gives the title the remaining width, pushing the button to the row's end.
            Text(title, Modifier.weight(1f), style = MaterialTheme.typography.titleSmall)
            if (!largeTextHeaderAction) {
                changeAction()
            }
        }
        Text(summary, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
        if (largeTextHeaderAction) {
            changeAction()
        }
        // The subtitle and content are composed only while expanded, so collapsing removes them
        // from composition.
        if (expanded) {
            HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
            Text(subtitle, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
            content()
        }
    }
}

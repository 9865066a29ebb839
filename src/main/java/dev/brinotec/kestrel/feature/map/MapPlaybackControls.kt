/*
 * Renders the map's playback panel, a status block above an action block, both driven by one
 * RunState. MapPlaybackControls keeps no state of its own and splits its parameters between
 * StatusRow and PrimaryActionRow. StatusRow builds its text from runHeadline and picks a badge
 * icon and colors. PrimaryActionRow maps the state to buttons that only invoke the onPrimary or
 * onStop callbacks. The status side receives waypointCount while the action side receives
 * draftWaypointCount, so the two can reflect different counts.
 */
package dev.brinotec.kestrel.feature.map

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp

import dev.brinotec.kestrel.core.location.LatLng
import dev.brinotec.kestrel.core.location.MovementEngine
import dev.brinotec.kestrel.core.location.RouteEndState
import dev.brinotec.kestrel.ui.components.KestrelIconBadge
import dev.brinotec.kestrel.ui.components.KestrelIcons

/**
 * With the defaults, no start point is pending, the Idle button never shows the start-preparation
 * label, and no note line is drawn, because a null statusNote is skipped.
 */
@Composable
fun MapPlaybackControls(
    runState: RunState,
    waypointCount: Int,
    draftWaypointCount: Int,
    mockNow: LatLng,
    speedKmh: Double,
    routeMode: MovementEngine.Mode,
    ready: Boolean,
    operationPending: Boolean,
    onPrimary: () -> Unit,
    onStop: () -> Unit,
    startPointPending: Boolean = false,
    prepareStart: Boolean = false,
    runningDistanceMeters: Double? = null,
    hasPacePlan: Boolean = false,
    statusNote: String? = null,
    /** 路线终点状态,仅传给 [StatusRow] 生成标题,不影响主操作。 */
    routeEnd: RouteEndState = RouteEndState.None,
) {
    Column(
        modifier = Modifier.padding(horizontal = 4.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        StatusRow(
            runState = runState,
            waypointCount = waypointCount,
            mockNow = mockNow,
            speedKmh = speedKmh,
            routeMode = routeMode,
            runningDistanceMeters = runningDistanceMeters,
            hasPacePlan = hasPacePlan,
            statusNote = statusNote,
            routeEnd = routeEnd,
        )
        // Receives draftWaypointCount in place of waypointCount, so the Idle button label follows
        // the draft count while the status icon follows the committed one.
        PrimaryActionRow(
            runState = runState,
            waypointCount = draftWaypointCount,
            ready = ready,
            operationPending = operationPending,
            onPrimary = onPrimary,
            onStop = onStop,
            startPointPending = startPointPending,
            prepareStart = prepareStart,
        )
    }
}

@Composable
private fun StatusRow(
    runState: RunState,
    waypointCount: Int,
    mockNow: LatLng,
    speedKmh: Double,
    routeMode: MovementEngine.Mode,
    runningDistanceMeters: Double?,
    hasPacePlan: Boolean,
    statusNote: String?,
    routeEnd: RouteEndState,
) {
    val headline = runHeadline(
        runState = runState,
        waypointCount = waypointCount,
        speedKmh = speedKmh,
        routeMode = routeMode,
        runningDistanceMeters = runningDistanceMeters,
        hasPacePlan = hasPacePlan,
        mockNow = mockNow,
        routeEnd = routeEnd,
    )
    // Counts a paused route as running, so the progress line keeps its large headline style while
    // paused.
    val isRunning = runState == RunState.RoutePlaying || runState == RunState.RoutePaused

    Row(
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Unlike isRunning, this includes Single and excludes RoutePaused, so a paused route falls
        // back to the primary-container colors.
        val isActive = runState == RunState.Single || runState == RunState.RoutePlaying
        KestrelIconBadge(
            imageVector = statusIcon(runState, waypointCount),
            containerColor = if (isActive) {
                MaterialTheme.colorScheme.tertiaryContainer
            } else {
                MaterialTheme.colorScheme.primaryContainer
            },
            contentColor = if (isActive) {
                MaterialTheme.colorScheme.onTertiaryContainer
            } else {
                MaterialTheme.colorScheme.onPrimaryContainer
            },
        )
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            Text(
                text = headline.state,
                style = MaterialTheme.typography.titleMedium,
            )
            Text(
                text = headline.progress,
                style = if (isRunning) {
                    MaterialTheme.typography.headlineSmall
                } else {
                    MaterialTheme.typography.bodySmall
                },
                color = if (isRunning) {
                    MaterialTheme.colorScheme.onSurface
                } else {
                    MaterialTheme.colorScheme.onSurfaceVariant
                },
            )
            // The detail line is drawn only when the headline supplies one, so the column height
            // varies with the state.
            headline.detail?.let { secondary ->
                Text(
                    text = secondary,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            statusNote?.let { note ->
                Text(
                    text = note,
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
    }
}

/**
 * An expression-bodied when over RunState with no else branch, so every state value needs its own
 * icon here.
 */
private fun statusIcon(runState: RunState, waypointCount: Int): ImageVector =
    when (runState) {
        // Idle uses the route icon only for two or more waypoints; for example, a count of 1 or 0
        // shows the location icon.
        RunState.Idle -> if (waypointCount > 1) {
            KestrelIcons.routeFilled
        } else {
            KestrelIcons.myLocation
        }
        RunState.Single -> KestrelIcons.myLocation
        RunState.RoutePlaying -> KestrelIcons.play
        RunState.RoutePaused -> KestrelIcons.pause
    }

@Composable
private fun PrimaryActionRow(
    runState: RunState,
    waypointCount: Int,
    ready: Boolean,
    operationPending: Boolean,
    onPrimary: () -> Unit,
    onStop: () -> Unit,
    startPointPending: Boolean,
    prepareStart: Boolean,
) {
    when (runState) {
        RunState.Idle -> {
            // The count checks come first, so prepareStart matters only with two or more draft
            // waypoints; for example, count 1 with prepareStart true still gives the fixed-point
            // label.
            val label = when {
                waypointCount == 0 -> "搜索操场"
                waypointCount == 1 -> "开始定点定位"
                prepareStart -> "准备起点"
                else -> "开始跑步计划"
            }
            // The button is enabled only when nothing is pending, setup is ready and no start
            // point awaits selection, which keeps onPrimary from firing in any of those cases.
            Button(
                onClick = onPrimary,
                enabled = !operationPending && ready && !startPointPending,
                modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
            ) {
                // The override order follows the same conditions that disable the button; for
                // example, operationPending and startPointPending both true show the applying
                // text, not the start-point prompt.
                Text(
                    when {
                        operationPending -> "正在应用…"
                        startPointPending -> "请先在地图选择起点"
                        !ready -> "请先完成权限设置"
                        else -> label
                    },
                )
            }
        }
        // Single offers only a stop action wired to onStop, so onPrimary cannot fire in this
        // state.
        RunState.Single -> {
            Button(
                onClick = onStop,
                enabled = !operationPending,
                modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
            ) {
                // While an operation is pending the label switches to a stopping message and the
                // button stays disabled.
                Text(if (operationPending) "正在停止…" else "停止定位")
            }
        }
        RunState.RoutePlaying, RunState.RoutePaused -> {
            // Both route states share one layout, two equal-weight buttons, so the panel does not
            // change shape when toggling pause.
            Row(
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Pause and resume both call the same onPrimary and pass nothing, so the caller
                // must tell them apart from its own run state.
                Button(
                    onClick = onPrimary,
                    enabled = !operationPending,
                    modifier = Modifier
                        .weight(1f)
                        .heightIn(min = 48.dp),
                ) {
                    Text(
                        when {
                            operationPending -> "正在应用…"
                            runState == RunState.RoutePlaying -> "暂停"
                            else -> "继续移动"
                        },
                    )
                }
                // This button is disabled under the same pending flag as its neighbour, so neither
                // action can start while one is in flight.
                OutlinedButton(
                    onClick = onStop,
                    enabled = !operationPending,
                    modifier = Modifier
                        .weight(1f)
                        .heightIn(min = 48.dp),
                ) {
                    Text("停止定位")
                }
            }
        }
    }
}

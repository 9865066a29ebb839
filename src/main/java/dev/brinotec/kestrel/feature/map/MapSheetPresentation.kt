/*
 * Turns run state, waypoint counts and plan flags into what the map sheet shows. mapSheetLayout
 * picks which sheet sections appear, and runHeadline picks headline text for each run state.
 * runHeadline uses private helpers for the idle case, the route target and the pace line. Both
 * depend only on their arguments.
 */
package dev.brinotec.kestrel.feature.map

import dev.brinotec.kestrel.core.location.LatLng
import dev.brinotec.kestrel.core.location.MovementEngine
import dev.brinotec.kestrel.core.location.RouteEnd
import dev.brinotec.kestrel.core.location.RouteEndState
import dev.brinotec.kestrel.core.location.formatPaceKmh
import java.util.Locale

internal fun mapSheetLayout(
    runState: RunState,
    draftWaypointCount: Int,
    hasTrackPlan: Boolean,
    hasPacePlan: Boolean,
): MapSheetLayout {
    // Any state but Idle is active, and waypoints drafted while active form a replacement preview.
    val isActive = runState != RunState.Idle
    val isReplacementPreview = isActive && draftWaypointCount > 0
    // Live settings also need no track plan, no pace plan and no replacement preview.
    val showLiveRouteSettings = shouldShowLiveRouteSettings(runState) &&
        !hasTrackPlan &&
        !hasPacePlan &&
        !isReplacementPreview
    // A track plan hides draft settings as well, leaving only the plan.
    val showDraftRouteSettings = !hasTrackPlan &&
        shouldShowRouteSettings(runState, draftWaypointCount, isReplacementPreview)
    // When both live and draft settings apply, routeSettingsAreLive still marks them live.
    return MapSheetLayout(
        showPlan = hasTrackPlan,
        showDraftActions = !isActive && draftWaypointCount > 0 && !hasTrackPlan,
        showReplacement = isReplacementPreview,
        showRouteSettings = showLiveRouteSettings || showDraftRouteSettings,
        routeSettingsAreLive = showLiveRouteSettings,
    )
}

@Suppress("LongParameterList")
internal fun runHeadline(
    runState: RunState,
    waypointCount: Int,
    speedKmh: Double,
    routeMode: MovementEngine.Mode,
    runningDistanceMeters: Double? = null,
    hasPacePlan: Boolean = false,
    mockNow: LatLng? = null,
    routeEnd: RouteEndState = RouteEndState.None,
): RunHeadline = when (runState) {
    RunState.Idle -> idleHeadline(waypointCount)
    // Shows the mock position to five decimals, or a dash while it is null.
    RunState.Single -> RunHeadline(
        state = RouteEnd.shortTitle(routeEnd),
        progress = mockNow?.let { "%.5f, %.5f".format(Locale.US, it.lat, it.lng) } ?: "—",
        detail = null,
    )
    RunState.RoutePlaying -> RunHeadline(
        state = "路线运行中",
        progress = routeTarget(runningDistanceMeters, waypointCount),
        detail = paceDetail(speedKmh, routeMode, hasPacePlan),
    )
    RunState.RoutePaused -> RunHeadline(
        state = "已暂停，停在当前位置",
        progress = routeTarget(runningDistanceMeters, waypointCount),
        detail = "点「继续移动」后才会继续沿路线前进",
    )
}

/**
 * Zero waypoints prompts a search, one is a single spot, and any other count is a route.
 */
private fun idleHeadline(waypointCount: Int): RunHeadline = when (waypointCount) {
    0 -> RunHeadline(
        state = "今天去哪里跑？",
        progress = "搜索学校或操场，再在地图上选起点",
        detail = null,
    )
    1 -> RunHeadline(
        state = "地点已选好",
        progress = "可以开始定点定位",
        detail = null,
    )
    else -> RunHeadline(
        state = "路线已就绪",
        progress = formatWaypointCount(waypointCount),
        detail = "开始前先在地图上核对一遍",
    )
}

/**
 * Running distance takes precedence, so 5250 m gives 5.25 km; otherwise the waypoint count is
 * shown.
 */
private fun routeTarget(runningDistanceMeters: Double?, waypointCount: Int): String =
    runningDistanceMeters?.let { "目标 %.2f 公里".format(Locale.US, it / 1_000) }
        ?: formatWaypointCount(waypointCount)

/**
 * A pace plan replaces the fixed speed, and the mode label follows in either case.
 */
private fun paceDetail(speedKmh: Double, routeMode: MovementEngine.Mode, hasPacePlan: Boolean): String =
    if (hasPacePlan) {
        "配速按计划变化 · ${routeMode.label()}"
    } else {
        "设定配速 ${formatPaceKmh(speedKmh)} / 公里 · ${routeMode.label()}"
    }

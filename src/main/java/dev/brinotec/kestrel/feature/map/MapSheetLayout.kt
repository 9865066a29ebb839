/*
 * Holds the visibility flags that mapSheetLayout computes for the map sheet.
 */
package dev.brinotec.kestrel.feature.map

internal data class MapSheetLayout(
    val showPlan: Boolean,
    val showDraftActions: Boolean,
    val showReplacement: Boolean,
    val showRouteSettings: Boolean,
    val routeSettingsAreLive: Boolean,
)

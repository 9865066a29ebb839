/*
 * Lists five workflow phases for the map screen, from Setup to ReplacementPreview.
 */
package dev.brinotec.kestrel.feature.map

internal enum class MapWorkflowPhase {
    Setup,
    Empty,
    Draft,
    Active,
    ReplacementPreview,
}

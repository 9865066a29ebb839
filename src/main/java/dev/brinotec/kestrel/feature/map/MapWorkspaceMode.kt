package dev.brinotec.kestrel.feature.map

/** Layout-only mode; it owns no workflow state. */
internal enum class MapWorkspaceMode { BottomSheet, SidePanel }

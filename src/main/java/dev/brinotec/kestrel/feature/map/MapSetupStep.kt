/*
 * The map setup stages, declared in the order Permissions, MockLocationApp, Ready.
 */
package dev.brinotec.kestrel.feature.map

internal enum class MapSetupStep { Permissions, MockLocationApp, Ready }

/*
 * Settings screens that MockLocationGuide.destinations can offer to open.
 */
package dev.brinotec.kestrel.core.setup

enum class SetupDestination { DeveloperOptions, DeviceInfo, AllSettings }

package dev.brinotec.kestrel.core.location

/** The operations [LocationService] runs, one per intent action. */
enum class LocationOperationAction { SetPoint, StartRoute, Pause, Resume, Stop, UpdateRouteSettings }

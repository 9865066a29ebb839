package dev.brinotec.kestrel.core.location

/**
 * Maps an intent action string to its operation; null and unrecognised actions return null, so
 * callers must handle rejection.
 */
internal fun String?.toLocationOperationAction(): LocationOperationAction? = when (this) {
    "dev.brinotec.kestrel.action.SET_LOCATION" -> LocationOperationAction.SetPoint
    "dev.brinotec.kestrel.action.START_ROUTE" -> LocationOperationAction.StartRoute
    "dev.brinotec.kestrel.action.PAUSE" -> LocationOperationAction.Pause
    "dev.brinotec.kestrel.action.RESUME" -> LocationOperationAction.Resume
    "dev.brinotec.kestrel.action.STOP" -> LocationOperationAction.Stop
    "dev.brinotec.kestrel.action.UPDATE_ROUTE_SETTINGS" -> LocationOperationAction.UpdateRouteSettings
    else -> null
}

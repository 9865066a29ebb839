package dev.brinotec.kestrel.host

import android.app.AppOpsManager
import android.content.Context
import android.location.ILocationManager
import android.location.Location
import android.location.LocationManager
import android.os.IInterface
import android.os.Process
import java.lang.reflect.Proxy
import java.util.concurrent.ConcurrentHashMap
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowServiceManager

/**
 * Stand-in of the test-provider part of Android's location service, which Robolectric lacks: it
 * keeps the test providers added, refuses with [SecurityException] unless the caller is the chosen
 * mock-location app, and hands each location written to a test provider on to Robolectric's
 * location manager, so that its last-known location and listeners see it. Other calls answer
 * false or null.
 */
object LocationServiceStandIn {
    /** Puts a fresh stand-in in place before the app first asks for the location service; called by the host, never by the app. */
    fun install() {
        val providers = ConcurrentHashMap.newKeySet<String>()
        val type = ILocationManager::class.java
        val service = Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { _, method, args ->
            if ("TestProvider" in method.name) {
                // Each of these calls ends with the caller's package and attribution tag.
                val app = RuntimeEnvironment.getApplication()
                val mode = app.getSystemService(AppOpsManager::class.java)
                    .checkOpNoThrow(AppOpsManager.OPSTR_MOCK_LOCATION, Process.myUid(), args[args.size - 2] as String)
                if (mode != AppOpsManager.MODE_ALLOWED) throw SecurityException("not the mock location app")
                val provider = args[0] as String
                when (method.name) {
                    "addTestProvider" -> providers += provider
                    "removeTestProvider" -> providers -= provider
                    else -> require(provider in providers) { "provider doesn't exist: $provider" }
                }
                if (method.name == "setTestProviderLocation") {
                    shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(provider, args[1] as Location)
                }
            }
            if (method.returnType == Boolean::class.javaPrimitiveType) false else null
        }
        ShadowServiceManager.addBinderService(Context.LOCATION_SERVICE, type, service as IInterface)
    }
}

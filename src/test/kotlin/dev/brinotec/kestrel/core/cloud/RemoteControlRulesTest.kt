/*
 * Drives RemoteControlPoller by hand against a local CloudServer. pollOnce reports whether it
 * polled. The test covers three cases: an unknown command while acknowledgements cannot reach the
 * server, the acks catching up later, and the poll being skipped when remote control is off or the
 * user has signed out. Acks that cannot be sent wait in the prefs' pendingAcks list until a later
 * poll delivers them.
 */
package dev.brinotec.kestrel.core.cloud

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import dev.brinotec.kestrel.core.data.KestrelPrefs
import dev.brinotec.kestrel.core.data.RemoteControlSettings
import dev.brinotec.kestrel.host.CloudServer
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RemoteControlRulesTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val prefs = KestrelPrefs(app)
    private val server = CloudServer().apply { addUser("ada", "pw", "totp-secret") }

    @After
    fun tearDown() = server.stop()

    @Test
    fun unknownCommandFailsItsAckWaitsWhileAcksAreDown_andOffOrSignedOutPollsNothing() = runBlocking {
        prefs.setCloudApiBaseUrl(server.baseUrl)
        val auth = CloudAuthRepository(app)
        auth.loginWithTotp("ada", "pw", server.totp("ada"))
        prefs.setRemoteControlSettings(RemoteControlSettings(enabled = true))
        val poller = RemoteControlPoller(app)
        // The first poll registers this device, so exactly one device exists on the server
        // afterwards.
        assertTrue(poller.pollOnce())
        val device = server.devices.values.single()

        val unknown = server.queueCommand(device.id, "SELF_DESTRUCT", "{}")
        server.acksDown = true
        // The poll still succeeds while acks are down. The server only sees the command as
        // delivered, and the FAILED ack waits in prefs.
        assertTrue(poller.pollOnce())
        assertEquals("DELIVERED", unknown.status)
        assertEquals(listOf(unknown.id to "FAILED"), prefs.remoteControlSettingsValue().pendingAcks.map { it.commandId to it.status })
        server.acksDown = false
        // The next poll sends the stored ack, including the error text, and empties the queue.
        assertTrue(poller.pollOnce())
        assertEquals("FAILED" to "Unknown command SELF_DESTRUCT", unknown.status to unknown.errorMessage)
        assertTrue(prefs.remoteControlSettingsValue().pendingAcks.isEmpty())

        val waiting = server.queueCommand(device.id, "SET_POINT", """{"point":{"latitude":1.0,"longitude":2.0}}""")
        prefs.setRemoteControlSettings(prefs.remoteControlSettingsValue().copy(enabled = false))
        // With remote control disabled, pollOnce returns false.
        assertFalse(poller.pollOnce())
        prefs.setRemoteControlSettings(prefs.remoteControlSettingsValue().copy(enabled = true))
        auth.signOut()
        // Re-enabled but signed out, the poll is skipped as well. Neither skipped poll fetched the
        // queued command, so it is still PENDING.
        assertFalse(poller.pollOnce())
        assertEquals("PENDING", waiting.status)
    }
}

package com.evsator.client

import com.evsator.MacPeer
import com.evsator.idleUntil
import java.net.ServerSocket
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class BridgeClientTest {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private val mac = MacPeer()
    private val statuses = CopyOnWriteArrayList<String>()
    private val readyCalls = CopyOnWriteArrayList<Pair<Int, Int>>()
    private val client = BridgeClient(scope, { w, h -> readyCalls += w to h }, {}, { statuses += it })

    @After
    fun tearDown() {
        client.disconnect()
        scope.cancel()
        mac.close()
    }

    private fun lastStatusAfter(action: () -> Unit): String? {
        statuses.clear()
        action()
        idleUntil { statuses.lastOrNull()?.startsWith("Connect") == false }
        return statuses.lastOrNull()
    }

    @Test
    fun pongIsLoggedAsTheRoundTrip() {
        client.connect("127.0.0.1", mac.port, 10, 20, "1")
        val ping = mac.next(MessageType.PING)
        assertEquals(8, ping.payload.size)
        mac.send(MessageType.PONG, ping.payload)
        idleUntil { ShadowLog.getLogsForTag("EvsaTorTiming").any { it.msg.startsWith("PING round-trip: ") } }
        assertTrue(ShadowLog.getLogsForTag("EvsaTorTiming").any { it.msg.matches(Regex("PING round-trip: \\d+ms")) })
    }

    @Test
    fun refusalsFromTheMacAreShown() {
        val refusals = listOf(
            { mac.send(MessageType.AUTH_FAILED, ByteArray(0)) } to "Wrong pairing code - rejected by Mac",
            { mac.send(MessageType.VERSION_REJECTED, "Phone app too old".toByteArray()) } to "Disconnected: Phone app too old",
            { mac.sendServerReady(640, 480, 0) } to "Disconnected: Mac app is out of date - please update it",
        )
        for ((refuse, expected) in refusals) {
            assertEquals(expected, lastStatusAfter {
                client.connect("127.0.0.1", mac.port, 10, 20, "1")
                mac.hello()
                refuse()
            })
        }
        assertEquals(emptyList<Pair<Int, Int>>(), readyCalls)
    }

    @Test
    fun failuresAreShownWithTheirException() {
        val closedPort = ServerSocket(0).use { it.localPort }
        assertEquals("Disconnected: ConnectException: Connection refused",
            lastStatusAfter { client.connect("127.0.0.1", closedPort, 10, 20, "1") })
        assertTrue(lastStatusAfter { client.connect("no-such-mac.invalid", 1, 10, 20, "1") }!!
            .startsWith("Disconnected: UnknownHostException: no-such-mac.invalid"))
        assertEquals("Disconnected: EOFException: null", lastStatusAfter {
            client.connect("127.0.0.1", mac.port, 10, 20, "1")
            mac.hello()
            mac.close()
        })
    }
}

package com.evsator.client

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.IOException
import java.io.OutputStream
import java.nio.ByteBuffer
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import kotlin.concurrent.thread

class ProtocolTest {
    private fun input(bytes: ByteArray) = DataInputStream(ByteArrayInputStream(bytes))

    @Test
    fun aNegativeLengthIsRefused() {
        val message = ByteBuffer.allocate(5).put(MessageType.VIDEO_FRAME).putInt(-1).array()
        val error = assertThrows(IOException::class.java) { readMessage(input(message)) }
        assertEquals("Invalid message length: -1", error.message)
    }

    @Test
    fun aPayloadAbove64KiBIsReadWhole() {
        val payload = ByteArray(200_000) { (it % 127).toByte() }
        val bytes = ByteArrayOutputStream().also { writeMessage(DataOutputStream(it), MessageType.VIDEO_FRAME, payload) }
        val message = readMessage(input(bytes.toByteArray()))
        assertEquals(MessageType.VIDEO_FRAME, message.type)
        assertArrayEquals(payload, message.payload)
    }

    @Test
    fun messagesWrittenFromTwoThreadsKeepTheirFraming() {
        // Touches and pings are written to one stream from two threads; a slow socket lets them overlap.
        val bytes = ByteArrayOutputStream()
        val out = DataOutputStream(object : OutputStream() {
            override fun write(b: Int) = bytes.write(b).also { Thread.sleep(1) }
        })
        listOf(MessageType.TOUCH_EVENT, MessageType.PING)
            .map { type -> thread { repeat(5) { writeMessage(out, type, ByteArray(9) { type }) } } }
            .forEach { it.join() }
        val written = input(bytes.toByteArray())
        repeat(10) { readMessage(written).let { assertArrayEquals(ByteArray(9) { _ -> it.type }, it.payload) } }
    }

    @Test
    fun serverReadyWithoutAVersionIsVersion1() {
        assertEquals(ServerReady(800, 600, 1), decodeServerReady(ByteBuffer.allocate(8).putInt(800).putInt(600).array()))
        assertEquals(ServerReady(800, 600, 0), decodeServerReady(ByteBuffer.allocate(12).putInt(800).putInt(600).putInt(0).array()))
    }
}

/*
 * Frames messages on a stream as one type byte, a big-endian four-byte length and then the
 * payload, and builds or parses the payloads carried inside those frames. writeMessage and
 * readMessage mirror each other, so both ends must agree on this layout. The encode and decode
 * helpers use ByteBuffer's default big-endian order to match the DataStream framing.
 */
package com.evsator.client

import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.IOException
import java.nio.ByteBuffer

private const val READ_CHUNK_SIZE = 64 * 1024

fun writeMessage(out: DataOutputStream, type: Byte, payload: ByteArray) {
    // Touches and pings are written from different threads; the lock keeps each message whole.
    synchronized(out) {
        out.writeByte(type.toInt())
        out.writeInt(payload.size)
        out.write(payload)
        out.flush()
    }
}

fun readMessage(input: DataInputStream): WireMessage {
    val type = input.readByte()
    val length = input.readInt()
    // A negative length is rejected before any buffer is allocated.
    if (length < 0) throw IOException("Invalid message length: $length")
    val payload = readPayload(input, length)
    return WireMessage(type, payload)
}

private fun readPayload(input: DataInputStream, length: Int): ByteArray {
    // Payloads up to 64 KiB are read straight into an array of exactly the declared size.
    if (length <= READ_CHUNK_SIZE) return ByteArray(length).also { input.readFully(it) }
    // Grow the buffer only as bytes actually arrive instead of trusting the declared length up front.
    val out = ByteArrayOutputStream(READ_CHUNK_SIZE)
    val chunk = ByteArray(READ_CHUNK_SIZE)
    var remaining = length
    // Example: a 150000-byte payload is read as 65536, 65536 and 18928 bytes, and readFully throws
    // if the stream ends first.
    while (remaining > 0) {
        val n = minOf(remaining, chunk.size)
        input.readFully(chunk, 0, n)
        out.write(chunk, 0, n)
        remaining -= n
    }
    return out.toByteArray()
}

fun encodeClientHello(width: Int, height: Int, token: String, protocolVersion: Int): ByteArray {
    // Field order: width, height, token length, token bytes, then protocol version.
    val tokenBytes = token.toByteArray(Charsets.UTF_8)
    // A three-byte token gives 4 + 4 + 4 + 3 + 4 = 19 bytes.
    return ByteBuffer.allocate(4 + 4 + 4 + tokenBytes.size + 4)
        .putInt(width).putInt(height).putInt(tokenBytes.size).put(tokenBytes).putInt(protocolVersion)
        .array()
}

/**
 * Nine bytes in all: the action byte, then x and y as four-byte floats.
 */
fun encodeTouch(action: Byte, xNormalized: Float, yNormalized: Float): ByteArray =
    ByteBuffer.allocate(9).put(action).putFloat(xNormalized).putFloat(yNormalized).array()

fun decodeServerReady(payload: ByteArray): ServerReady {
    val buffer = ByteBuffer.wrap(payload)
    // A payload shorter than eight bytes makes ByteBuffer throw BufferUnderflowException.
    val width = buffer.int
    val height = buffer.int
    // A payload without the version field is treated as protocol version 1.
    val protocolVersion = if (buffer.remaining() >= 4) buffer.int else 1
    return ServerReady(width, height, protocolVersion)
}

package com.evsator.client

import android.util.Log
import java.io.DataInputStream
import java.io.DataOutputStream
import java.net.InetSocketAddress
import java.net.Socket
import java.nio.ByteBuffer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Connects out to the Mac app, reads/writes messages (Protocol.kt),
// hands video frames to onVideoData, and reports connection
// lifecycle and errors via onStatus.
class BridgeClient(
    private val scope: CoroutineScope,
    // Called on the Main dispatcher whenever the server tells us the mirror display size.
    private val onServerReady: (width: Int, height: Int) -> Unit,
    private val onVideoData: (ByteArray) -> Unit,
    private val onStatus: (String) -> Unit,
) {
    @Volatile private var socket: Socket? = null
    private var output: DataOutputStream? = null
    private var touchChannel: Channel<TouchMessage>? = null
    private var touchJob: Job? = null
    private var job: Job? = null
    @Volatile private var connected = false

    private data class TouchMessage(val action: Byte, val x: Float, val y: Float)

    // Connect to host:port and start the send/receive loops.
    // Exceptions are not thrown to the caller - they are logged and
    // reported via onStatus, and `connected` ends up false.
    //
    // pairingCode is sent as part of the client hello; a code the Mac app
    // rejects comes back as its own message type (AUTH_FAILED) and is reported via onStatus.
    fun connect(host: String, port: Int, deviceWidth: Int, deviceHeight: Int, pairingCode: String) {
        /**
         * Tearing down any previous session first keeps two sessions from sharing the socket,
         * channel and loops when connect() is called again.
         */
        disconnect()
        job = scope.launch(Dispatchers.IO) {
            try {
                withContext(Dispatchers.Main) { onStatus("Connecting to $host:$port...") }

                val sock = Socket()
                sock.tcpNoDelay = true   // disable Nagle's algorithm - lower latency for small messages (touch events, pings)
                // Kept before connecting, so disconnect() can close a socket that is still connecting.
                socket = sock
                // The 5000 ms timeout bounds the wait for an unreachable host, and the timeout
                // exception lands in the catch below.
                sock.connect(InetSocketAddress(host, port), 5000)

                val input = DataInputStream(sock.inputStream)
                val out = DataOutputStream(sock.outputStream)
                output = out
                // This is set only after both streams exist, so sendTouch() and the ping loop
                // never run against a missing socket.
                connected = true

                // Handshake: tell the Mac app our mirror display size, our pairing code and protocol version.
                writeMessage(out, MessageType.CLIENT_HELLO, encodeClientHello(deviceWidth, deviceHeight, pairingCode, VersionGate.PROTOCOL_VERSION))
                withContext(Dispatchers.Main) { onStatus("Connected, waiting for display...") }

                // Channel-based outbound queue: sendTouch() just does trySend() (a quick
                // queue add, never a socket write), and this separate coroutine writes
                // the actual bytes, so the caller of sendTouch never blocks on the socket.
                val channel = Channel<TouchMessage>(capacity = Channel.UNLIMITED)
                touchChannel = channel
                touchJob = scope.launch(Dispatchers.IO) {
                    for (msg in channel) {
                        try {
                            writeMessage(out, MessageType.TOUCH_EVENT, encodeTouch(msg.action, msg.x, msg.y))
                        } catch (e: Exception) {
                            // socket likely closed - disconnect() handles cleanup
                        }
                    }
                }

                // Periodic PING (every 2s) while connected.
                launch(Dispatchers.IO) {
                    // A child of this session's job: disconnect() cancels it with the job, and
                    // otherwise it stops by seeing connected turn false, checked once per 2000 ms delay.
                    while (connected) {
                        try {
                            val buf = ByteBuffer.allocate(8)
                            buf.putLong(System.currentTimeMillis()) // send current time, for round-trip timing measurement
                            writeMessage(out, MessageType.PING, buf.array())
                        } catch (e: Exception) {
                            // socket likely closed - disconnect() handles cleanup
                        }
                        delay(2000)
                    }
                }

                // The loop ends when a message type sets connected to false, or when readMessage
                // throws, for example after disconnect() closes the socket.
                while (connected) {
                    val msg = readMessage(input)
                    when (msg.type) {
                        MessageType.SERVER_READY -> {
                            val info = decodeServerReady(msg.payload)
                            if (info.protocolVersion < VersionGate.MINIMUM_SUPPORTED_SERVER_PROTOCOL_VERSION) {
                                // The Mac app speaks an older protocol - stop instead of streaming.
                                connected = false
                                withContext(Dispatchers.Main) { onStatus("Disconnected: Mac app is out of date - please update it") }
                            } else {
                                withContext(Dispatchers.Main) {
                                    onStatus("Streaming ${info.width}x${info.height}")
                                    onServerReady(info.width, info.height)
                                }
                            }
                        }
                        MessageType.VIDEO_FRAME -> {
                            val t = System.currentTimeMillis()
                            Log.d("EvsaTorTiming", "recv frame ${msg.payload.size}B at $t")
                            // This runs on the IO dispatcher, not Main, and a slow handler delays
                            // reading the next message.
                            onVideoData(msg.payload)
                            val dt = System.currentTimeMillis() - t
                            Log.d("EvsaTorTiming", "fed frame, took ${dt}ms")
                        }
                        MessageType.AUTH_FAILED -> {
                            connected = false
                            withContext(Dispatchers.Main) { onStatus("Wrong pairing code - rejected by Mac") }
                        }
                        MessageType.VERSION_REJECTED -> {
                            // Disconnect with a reason sent by the Mac app as UTF-8 text.
                            connected = false
                            // String(ByteArray) uses the platform default charset, which on
                            // Android is UTF-8.
                            val message = String(msg.payload)
                            withContext(Dispatchers.Main) { onStatus("Disconnected: $message") }
                        }
                        MessageType.PONG -> {
                            // Only an 8-byte payload is read as the echoed timestamp. A ping sent
                            // at 1000 and answered at 1035 logs a 35 ms round trip.
                            if (msg.payload.size == 8) {
                                val pingTime = ByteBuffer.wrap(msg.payload).long
                                val elapsed = System.currentTimeMillis() - pingTime
                                Log.d("EvsaTorTiming", "PING round-trip: ${elapsed}ms")
                            }
                        }
                        else -> { /* other message types are ignored */ }
                    }
                }
            } catch (e: Exception) {
                Log.e("EvsaTorTiming", "connect() failed", e)
                withContext(Dispatchers.Main) { onStatus("Disconnected: ${e.javaClass.simpleName}: ${e.message}") }
            } finally {
                // This covers every exit, including cancellation, so the ping loop ends and
                // sendTouch() drops new events.
                connected = false
            }
        }
    }

    fun sendTouch(action: Byte, xNormalized: Float, yNormalized: Float) {
        // trySend() just queues the request - the separate sender coroutine (see
        // touchJob in connect()) does the actual blocking socket write, so this
        // never blocks the calling thread.
        if (!connected) return
        // On an unlimited channel trySend never suspends, and it fails only once the channel is
        // closed. Events are dropped while touchChannel is null before the handshake finishes.
        touchChannel?.trySend(TouchMessage(action, xNormalized, yNormalized))
    }

    fun disconnect() {
        connected = false
        job?.cancel()
        touchJob?.cancel()
        // Closing the channel ends the sender's for loop.
        touchChannel?.close()
        touchChannel = null
        // Closing the socket unblocks a pending read so the receive loop can exit.
        try { socket?.close() } catch (_: Exception) {}
        socket = null
        output = null
    }
}

package com.evsator

import android.app.Activity
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.evsator.client.MessageType
import com.evsator.client.WireMessage
import com.evsator.client.readMessage
import com.evsator.client.writeMessage
import com.sun.net.httpserver.HttpServer
import java.io.Closeable
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.IOException
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.nio.ByteBuffer
import java.util.concurrent.LinkedBlockingQueue
import kotlin.concurrent.thread
import org.robolectric.Shadows.shadowOf

// Runs the main looper, where the client's onStatus and onServerReady arrive, until done() or 10 s.
fun idleUntil(done: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        Thread.sleep(10)
    }
}

data class Hello(val width: Int, val height: Int, val code: String, val protocolVersion: Int)

// Plays the Mac app on a loopback port: takes one connection after another and queues what each sends.
class MacPeer(port: Int = 0) : Closeable {
    private val server = ServerSocket().apply { reuseAddress = true; bind(InetSocketAddress("127.0.0.1", port)) }
    val port: Int = server.localPort
    private val received = LinkedBlockingQueue<WireMessage>()
    @Volatile private var socket: Socket? = null
    @Volatile private var output: DataOutputStream? = null
    @Volatile var connectionsEnded = 0

    init {
        thread(isDaemon = true) {
            while (!server.isClosed) {
                val socket = try { server.accept() } catch (e: IOException) { break }
                this.socket = socket
                output = DataOutputStream(socket.outputStream)
                val input = DataInputStream(socket.inputStream)
                try { while (true) received.add(readMessage(input)) } catch (e: IOException) { socket.close() }
                connectionsEnded++
            }
        }
    }

    // The next message of this type; others (pings) are skipped.
    fun next(type: Byte): WireMessage {
        var found: WireMessage? = null
        idleUntil {
            while (found == null) found = (received.poll() ?: break).takeIf { it.type == type }
            found != null
        }
        return found ?: throw AssertionError("no message of type $type arrived")
    }

    fun hello(): Hello {
        val b = ByteBuffer.wrap(next(MessageType.CLIENT_HELLO).payload)
        val code = ByteArray(b.getInt(8)).also { b.position(12); b.get(it) }
        return Hello(b.getInt(0), b.getInt(4), String(code), b.int)
    }

    fun send(type: Byte, payload: ByteArray) = writeMessage(output!!, type, payload)

    fun sendServerReady(width: Int, height: Int, version: Int) =
        send(MessageType.SERVER_READY, ByteBuffer.allocate(12).putInt(width).putInt(height).putInt(version).array())

    // Stops listening and drops the current connection.
    override fun close() {
        server.close()
        socket?.close()
    }
}

// Serves the version policy on a loopback port and points VersionGate's setting at it.
class PolicyServer(@Volatile var json: String) : Closeable {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            val body = json.toByteArray()
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        start()
    }

    init { System.setProperty("evsator.versionUrl", "http://127.0.0.1:${server.address.port}/") }

    override fun close() {
        server.stop(0)
        System.clearProperty("evsator.versionUrl")
    }
}

// Calls onText with each new text the view shows.
fun TextView.onEachText(onText: (String) -> Unit) = addTextChangedListener(object : TextWatcher {
    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
    override fun afterTextChanged(s: Editable) = onText(s.toString())
})

// Every view of type T on the activity's screen, in layout order.
inline fun <reified T : View> Activity.views(): List<T> = allViews(window.decorView).filterIsInstance<T>().toList()

fun allViews(view: View): Sequence<View> = sequenceOf(view) +
    ((view as? ViewGroup)?.let { group -> (0 until group.childCount).asSequence().flatMap { allViews(group.getChildAt(it)) } } ?: emptySequence())

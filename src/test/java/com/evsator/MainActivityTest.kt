package com.evsator

import android.content.Intent
import android.graphics.SurfaceTexture
import android.media.MediaFormat
import android.util.Log
import android.view.MotionEvent
import android.view.TextureView
import android.widget.Button
import android.widget.EditText
import android.widget.RadioButton
import android.widget.TextView
import com.evsator.client.MessageType
import java.nio.ByteBuffer
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowMediaCodec

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val policy = PolicyServer("""{"minVersionAndroid":"1.0"}""")
    private val mac = MacPeer(MainActivity.PORT)
    private lateinit var controller: ActivityController<MainActivity>
    private lateinit var status: TextView
    private val statuses = CopyOnWriteArrayList<String>()

    private val activity get() = controller.get()
    private val connect get() = activity.views<Button>().single { it.text == "Connect" }
    private val video get() = activity.views<TextureView>().single()

    // Starts the activity, records its status line and waits for the version gate.
    private fun launch(gateOpens: Boolean = true) {
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        status = activity.views<TextView>().single { it.text == "Not connected" }
        status.onEachText { statuses += it }
        if (gateOpens) idleUntil { connect.isEnabled }
    }

    private fun connect(code: String) {
        activity.views<EditText>().single { it.hint == "Pairing code" }.setText(code)
        connect.performClick()
    }

    private fun awaitStatus(expected: String) {
        idleUntil { status.text.toString() == expected }
        assertEquals(expected, status.text.toString())
    }

    @After
    fun tearDown() {
        if (::controller.isInitialized && !activity.isDestroyed) controller.pause().stop().destroy()
        mac.close()
        policy.close()
        ShadowMediaCodec.clearCodecs()
    }

    @Test
    fun connectSendsTheHelloInUsbAndWifiMode() {
        launch()
        val display = activity.resources.displayMetrics
        connect("4711")
        assertEquals(Hello(display.widthPixels, display.heightPixels, "4711", 1), mac.hello())
        awaitStatus("Connected, waiting for display...")
        assertEquals("Connecting to 127.0.0.1:${MainActivity.PORT}...", statuses.first())

        activity.views<RadioButton>().single { it.text == "Wi-Fi" }.performClick()
        activity.views<EditText>().single { it.hint == "Mac address (Wi-Fi)" }.setText("localhost")
        connect("9000")
        assertEquals(Hello(display.widthPixels, display.heightPixels, "9000", 1), mac.hello())
        awaitStatus("Connected, waiting for display...")
        assertTrue(statuses.contains("Connecting to localhost:${MainActivity.PORT}..."))
    }

    @Test
    fun serverReadyStartsTheDecoderAndFramesReachIt() {
        val decoded = CopyOnWriteArrayList<ByteArray>()
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_VIDEO_AVC, ShadowMediaCodec.CodecConfig(64 * 1024, 64 * 1024) { input, _ ->
            decoded += ByteArray(input.remaining()).also { input.get(it) }
        })
        launch()
        video.surfaceTextureListener!!.onSurfaceTextureAvailable(SurfaceTexture(0), 100, 100)
        connect("1")
        mac.hello()
        mac.sendServerReady(1170, 2532, 1)
        awaitStatus("Streaming 1170x2532")
        val frame = ByteArray(4000) { (it % 251).toByte() }
        mac.send(MessageType.VIDEO_FRAME, frame)
        idleUntil { decoded.isNotEmpty() }
        assertArrayEquals(frame, decoded.firstOrNull())
        // A frame larger than the decoder's input buffer is dropped, and that is logged as an error.
        mac.send(MessageType.VIDEO_FRAME, ByteArray(70_000))
        idleUntil { ShadowLog.getLogsForTag("EvsaTorTiming").any { it.type == Log.ERROR } }
        assertEquals(1, ShadowLog.getLogsForTag("EvsaTorTiming").count { it.type == Log.ERROR })
    }

    @Test
    fun touchesOnTheVideoBecomeNormalisedTouchEvents() {
        launch()
        connect("1")
        mac.hello()
        mac.sendServerReady(100, 100, 1)
        awaitStatus("Streaming 100x100")
        val (width, height) = video.width.toFloat() to video.height.toFloat()
        assertTrue(width > 0 && height > 0)
        val sent = listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL)
        for (action in sent) video.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, width / 4, height / 2, 0))
        val received = sent.map { ByteBuffer.wrap(mac.next(MessageType.TOUCH_EVENT).payload).let { Triple(it.get(), it.float, it.float) } }
        assertEquals(listOf<Byte>(0, 1, 2, 2), received.map { it.first })
        assertTrue(received.all { it.second == 0.25f && it.third == 0.5f })
    }

    @Test
    fun reconnectingAndLeavingEndTheSession() {
        launch()
        connect("1")
        mac.hello()
        connect("1")
        mac.hello()
        assertEquals(1, mac.connectionsEnded)
        controller.pause().stop().destroy()
        idleUntil { mac.connectionsEnded == 2 }
        assertEquals(2, mac.connectionsEnded)
    }

    @Test
    fun theVersionGateShowsItsMessageAndBlocksConnect() {
        policy.json = """{"minVersionAndroid":"1.0","latestVersionAndroid":"1.1","updateMessage":"1.1 is out","downloadUrlAndroid":"https://example.com/get"}"""
        launch()
        val notice = activity.views<TextView>().single { it.text.startsWith("1.1 is out") }
        notice.performClick()
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).nextStartedActivity.action)
        controller.pause().stop().destroy()

        policy.json = """{"minVersionAndroid":"2.0","message":"Please update"}"""
        launch(gateOpens = false)
        idleUntil { activity.views<TextView>().any { it.text == "Please update" } }
        assertTrue(activity.views<TextView>().any { it.text == "Please update" })
        assertFalse(connect.isEnabled)
    }
}

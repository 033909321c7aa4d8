package com.evsator

import android.graphics.SurfaceTexture
import android.media.MediaFormat
import android.os.Looper
import android.view.MotionEvent
import android.view.TextureView
import android.widget.Button
import android.widget.EditText
import android.widget.RadioButton
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowMediaCodec

// Not a test: runs the app as a user would, with Robolectric standing in for the phone, against
// the Mac app stand-in in stubs/ (see the README):
//   mvn test -Dtest=RunApp [-Dmode=usb|wifi] [-Dhost=localhost] [-Dcode=1234] [-Dseconds=15]
// It plays the phone's part (a video decoder, the display's surface) and the user's (typing,
// pressing Connect, a tap and a drag on the video once it streams), and prints each new status line.
@RunWith(RobolectricTestRunner::class)
class RunApp {
    @Test
    fun run() {
        ShadowLog.stream = System.out
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_VIDEO_AVC, ShadowMediaCodec.CodecConfig(1 shl 20, 1 shl 20) { input, output ->
            output.put(input)
        })
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        val video = activity.views<TextureView>().single()
        video.surfaceTextureListener!!.onSurfaceTextureAvailable(SurfaceTexture(0), video.width, video.height)
        val texts = activity.views<TextView>()
        val status = texts.single { it.text == "Not connected" }
        val notice = texts.first()
        val connect = activity.views<Button>().single { it.text == "Connect" }
        if (System.getProperty("mode", "usb") == "wifi") {
            activity.views<RadioButton>().single { it.text == "Wi-Fi" }.performClick()
            activity.views<EditText>().single { it.hint == "Mac address (Wi-Fi)" }.setText(System.getProperty("host", ""))
        }
        activity.views<EditText>().single { it.hint == "Pairing code" }.setText(System.getProperty("code", ""))

        println("[app] status: ${status.text}")
        status.onEachText { println("[app] status: $it") }

        idleUntil { connect.isEnabled || notice.text.isNotEmpty() }
        if (notice.text.isNotEmpty()) println("[app] version notice: ${notice.text}")
        // A user can't press a disabled button, and neither does this run.
        if (connect.isEnabled) connect.performClick() else println("[app] Connect is disabled by the version gate")
        val end = System.currentTimeMillis() + 1000L * System.getProperty("seconds", "15").toLong()
        var touched = false
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            if (!touched && status.text.startsWith("Streaming")) {
                touched = true
                println("[app] a tap, then a drag on the video")
                touch(video, MotionEvent.ACTION_DOWN, 0.5f, 0.5f)
                touch(video, MotionEvent.ACTION_UP, 0.5f, 0.5f)
                touch(video, MotionEvent.ACTION_DOWN, 0.2f, 0.3f)
                touch(video, MotionEvent.ACTION_MOVE, 0.3f, 0.4f)
                touch(video, MotionEvent.ACTION_MOVE, 0.4f, 0.5f)
                touch(video, MotionEvent.ACTION_UP, 0.4f, 0.5f)
            }
            Thread.sleep(10)
        }
        println("[app] leaving the activity")
        controller.pause().stop().destroy()
    }

    // A touch at x, y as fractions of the view's size.
    private fun touch(view: TextureView, action: Int, x: Float, y: Float) =
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x * view.width, y * view.height, 0))
}

/*
 * Decodes H.264 frames straight onto a Surface with MediaCodec. The constructor configures and
 * starts the codec for the given size. feed() queues one encoded frame and then renders whatever
 * decoded output is ready, and release() stops the codec for good. feed() is the only path that
 * pulls output, so decoded frames appear only as new input arrives.
 */
package com.evsator.client

import android.media.MediaCodec
import android.media.MediaFormat
import android.os.Build
import android.util.Log
import android.view.Surface
import java.nio.Buffer

class VideoDecoder(
    private val surface: Surface,
    width: Int,
    height: Int
) {
    private val codec: MediaCodec
    // Set by release(); feed() checks it so frames are not pushed into a torn-down codec.
    @Volatile
    private var released = false

    init {
        codec = MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_VIDEO_AVC)
        val format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height)
        // Low-latency mode is requested only on Android 11 and later, where the key exists.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            format.setInteger(MediaFormat.KEY_LOW_LATENCY, 1)
        }
        // Priority 0 = real-time, 1 = best-effort.
        format.setInteger(MediaFormat.KEY_PRIORITY, 0)
        codec.configure(format, surface, null, 0)
        codec.start()
    }

    fun feed(data: ByteArray) {
        if (released) return
        try {
            val inputIndex = codec.dequeueInputBuffer(20_000)
            if (inputIndex >= 0) {
                val inputBuffer = codec.getInputBuffer(inputIndex) ?: return
                (inputBuffer as Buffer).clear()
                inputBuffer.put(data)
                // The timestamp is the local monotonic clock in microseconds, not a time sent by
                // the server.
                codec.queueInputBuffer(inputIndex, 0, data.size, System.nanoTime() / 1000, 0)
            } else {
                // No input buffer was freed within the 20ms wait, so this frame is dropped;
                // following frames miss a delta until the next keyframe arrives.
                Log.w("EvsaTorTiming", "no input buffer available after 20ms wait - dropping frame, expect a stall until next keyframe")
            }
            drainOutput()
        } catch (e: Exception) {
            // codec not usable (e.g. torn down during shutdown, or in an error state) or the frame
            // is larger than the input buffer; the frame is dropped
            Log.e("EvsaTorTiming", "feed() failed - dropping frame", e)
        }
    }

    private fun drainOutput() {
        val info = MediaCodec.BufferInfo()
        while (true) {
            val outputIndex = try {
                // A zero timeout takes only output that is already decoded, so the caller never
                // blocks here.
                codec.dequeueOutputBuffer(info, 0)
            } catch (_: Exception) {
                return
            }
            // Any negative code, including a format-change notice, ends this pass, and the next
            // feed() drains again.
            if (outputIndex < 0) return
            // presentationTimeUs is the timestamp set in feed()
            Log.d("EvsaTorTiming", "render frame pts=${info.presentationTimeUs / 1000}ms")
            // render=true sends the frame to `surface` immediately
            codec.releaseOutputBuffer(outputIndex, true)
        }
    }

    fun release() {
        // The flag is set before stopping so that later feed() calls return early; stop and
        // release failures are each ignored so both steps always run.
        released = true
        try {
            codec.stop()
        } catch (_: Exception) {
        }
        try {
            codec.release()
        } catch (_: Exception) {
        }
    }
}

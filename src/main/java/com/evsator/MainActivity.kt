package com.evsator

import android.app.Activity
import android.content.Intent
import android.graphics.SurfaceTexture
import android.net.Uri
import android.os.Bundle
import android.view.MotionEvent
import android.view.Surface
import android.view.TextureView
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import com.evsator.client.BridgeClient
import com.evsator.client.TouchAction
import com.evsator.client.VersionGate
import com.evsator.client.VideoDecoder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

// The connect screen and the mirror display: checks the version policy, connects to the
// Mac app with BridgeClient, decodes its video onto a TextureView and sends touches back.
class MainActivity : Activity() {
    companion object {
        // The port the Mac app listens on.
        const val PORT = 8765
        // In USB mode the Mac reaches the phone through a USB port reverse to this address.
        const val USB_HOST = "127.0.0.1"
    }

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private lateinit var client: BridgeClient
    private lateinit var usb: RadioButton
    private lateinit var host: EditText
    private lateinit var code: EditText
    private lateinit var connect: Button
    private lateinit var status: TextView
    private lateinit var notice: TextView
    private var surface: Surface? = null
    // Fed on the client's IO thread, replaced on the Main thread.
    @Volatile private var decoder: VideoDecoder? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        client = BridgeClient(scope, ::startDecoder, { decoder?.feed(it) }, { status.text = it })

        val card = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundResource(R.drawable.bg_connect_card)
            setPadding(32, 32, 32, 32)
        }
        card.addView(ImageView(this).apply { setImageResource(R.drawable.ic_bridge) })
        card.addView(TextView(this).apply { setText(R.string.app_name); textSize = 24f })
        card.addView(TextView(this).apply { setText(R.string.tagline) })

        usb = RadioButton(this, null, 0, R.style.Widget_EvsaTor_RadioButton).apply { setText(R.string.mode_usb) }
        val wifi = RadioButton(this, null, 0, R.style.Widget_EvsaTor_RadioButton).apply { setText(R.string.mode_wifi) }
        val modes = RadioGroup(this).apply { orientation = RadioGroup.HORIZONTAL; addView(usb); addView(wifi) }
        host = EditText(this, null, 0, R.style.Widget_EvsaTor_TextInputLayout).apply { setHint(R.string.hint_host) }
        code = EditText(this, null, 0, R.style.Widget_EvsaTor_TextInputLayout).apply { setHint(R.string.hint_code) }
        // The address is typed for Wi-Fi only; USB mode always uses USB_HOST.
        modes.setOnCheckedChangeListener { _, checkedId -> host.isEnabled = checkedId == wifi.id }
        modes.check(usb.id)
        // Enabled once the version gate has let the app through.
        connect = Button(this, null, 0, R.style.Widget_EvsaTor_Button).apply {
            setText(R.string.action_connect)
            isEnabled = false
            setOnClickListener { onConnect() }
        }
        status = TextView(this).apply { setText(R.string.status_not_connected) }
        val statusRow = LinearLayout(this).apply {
            addView(ImageView(this@MainActivity).apply { setImageResource(R.drawable.ic_status_dot) })
            addView(status)
        }
        listOf(modes, host, code, connect, statusRow).forEach(card::addView)

        notice = TextView(this).apply { visibility = View.GONE }
        val video = TextureView(this).apply {
            surfaceTextureListener = object : TextureView.SurfaceTextureListener {
                override fun onSurfaceTextureAvailable(texture: SurfaceTexture, width: Int, height: Int) {
                    surface = Surface(texture)
                }
                override fun onSurfaceTextureSizeChanged(texture: SurfaceTexture, width: Int, height: Int) {}
                override fun onSurfaceTextureDestroyed(texture: SurfaceTexture): Boolean {
                    surface = null
                    return true
                }
                override fun onSurfaceTextureUpdated(texture: SurfaceTexture) {}
            }
            setOnTouchListener { view, event -> onTouch(view, event) }
        }
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(notice)
            addView(card)
            addView(video, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
        })

        scope.launch { checkVersion() }
    }

    private suspend fun checkVersion() {
        val versionName = packageManager.getPackageInfo(packageName, 0).versionName ?: ""
        when (val gate = VersionGate.checkStatus(this, versionName)) {
            VersionGate.Status.UpToDate -> connect.isEnabled = true
            is VersionGate.Status.UpdateAvailable -> {
                showNotice(gate.message, gate.downloadUrl)
                connect.isEnabled = true
            }
            // Connect stays disabled.
            is VersionGate.Status.Blocked -> showNotice(gate.message, null)
        }
    }

    private fun showNotice(message: String, downloadUrl: String?) {
        notice.text = if (downloadUrl == null) message else "$message\n$downloadUrl"
        notice.visibility = View.VISIBLE
        if (downloadUrl != null) {
            notice.setOnClickListener { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(downloadUrl))) }
        }
    }

    private fun onConnect() {
        val address = if (usb.isChecked) USB_HOST else host.text.toString().trim()
        val display = resources.displayMetrics
        client.connect(address, PORT, display.widthPixels, display.heightPixels, code.text.toString().trim())
    }

    private fun startDecoder(width: Int, height: Int) {
        decoder?.release()
        decoder = surface?.let { VideoDecoder(it, width, height) }
    }

    private fun onTouch(view: View, event: MotionEvent): Boolean {
        val action = when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> TouchAction.DOWN
            MotionEvent.ACTION_MOVE -> TouchAction.MOVE
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> TouchAction.UP
            else -> return false
        }
        client.sendTouch(action, event.x / view.width, event.y / view.height)
        return true
    }

    override fun onDestroy() {
        client.disconnect()
        decoder?.release()
        decoder = null
        scope.cancel()
        super.onDestroy()
    }
}

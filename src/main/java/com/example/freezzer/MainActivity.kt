/*
 * Runs the freezer control screen. It holds a Bluetooth socket and input stream, the saved device
 * address and name from shared preferences, and a target temperature that the plus and minus
 * buttons change. onCreate binds the views and hands clicks and repeating work to helper objects
 * built with the activity itself, which is why most fields are public and marked @JvmField.
 * parseTemperatures turns incoming text into timestamped readings, and resetUi returns the screen
 * and that state to a disconnected look. showPairedDevices checks Bluetooth and permission, then
 * offers bonded devices in a dialog; timed work goes through a main-looper handler that onDestroy
 * clears.
 */
package com.example.freezzer

import android.app.AlertDialog
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothSocket
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat

import app.freezer.ui.ControlClickListener
import app.freezer.ui.DeviceSelectListener
import app.freezer.ui.InsetsPaddingListener
import app.freezer.ui.PeriodicTask
import app.freezer.ui.StatusUpdater

import java.io.InputStream

class MainActivity : AppCompatActivity() {

    companion object {
        const val DEFAULT_VALUE = 0
        /**
         * Request code that onRequestPermissionsResult matches before acting on the result.
         */
        const val PERM_REQUEST = 1001

        @JvmStatic
        fun formatTemperature(t: Int) = if (t > 0) "+$t" else "$t"
    }

    @JvmField
    val adapter: BluetoothAdapter? = BluetoothAdapter.getDefaultAdapter()
    @JvmField
    val handler = Handler(Looper.getMainLooper())
    @JvmField
    var lastScanTime: Long = 0L

    // UI
    lateinit var tempText: TextView
    lateinit var freezerSetText: TextView
    @JvmField
    var setTemperature: Int = -18
    lateinit var statusText: TextView
    lateinit var statusDetailText: TextView
    lateinit var plusButton: Button
    lateinit var minusButton: Button
    lateinit var connectButton: ImageButton
    lateinit var selectBluetoothButton: ImageButton


    // BT
    @JvmField
    var socket: BluetoothSocket? = null
    @JvmField
    var inputStream: InputStream? = null


    @JvmField
    var lastEditTime = 0L
    @JvmField
    var lastUpdateTime = 0L
    @JvmField
    val sendDelayMs = 2000L // 2 seconds

    @JvmField
    var batchesSinceSend = 0

    // Prefs
    lateinit var prefs: SharedPreferences
    @JvmField
    var address: String? = null
    @JvmField
    var deviceName: String? = null
    var connecting = false
    @JvmField
    var scanning = false
    @JvmField
    var placeholderShown = false

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only the first result is read, because each request asks for exactly one permission. A
        // denial does nothing, and the user must tap again.
        if (requestCode == PERM_REQUEST && grantResults.isNotEmpty()) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED)
                showPairedDevices()
        }
    }

    @JvmField
    var blinkTask: PeriodicTask? = null


    /**
     * Each entry pairs a parsed value with the millisecond time of the parse call; resetUi empties
     * the list.
     */
    @JvmField
    val temperatureReadings = ArrayList<Pair<Int, Long>>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // --- Edge-to-edge ---
        WindowCompat.setDecorFitsSystemWindows(window, false)
        setContentView(R.layout.activity_main)
        val controller = WindowCompat.getInsetsController(window, window.decorView)
        controller.isAppearanceLightStatusBars = true
        val root = findViewById<View>(R.id.rootLayout)
        // The root's padding from the layout is read here, before any insets are applied, and
        // passed to the listener.
        ViewCompat.setOnApplyWindowInsetsListener(root, InsetsPaddingListener(root.paddingLeft, root.paddingTop, root.paddingRight, root.paddingBottom))

        // Both values stay null until a device has been saved under these keys.
        prefs = getSharedPreferences("bt_prefs", Context.MODE_PRIVATE)
        address = prefs.getString("addr", null)
        deviceName = prefs.getString("name", null)

        tempText = findViewById(R.id.txtTempFreezer)
        freezerSetText = findViewById(R.id.txtFreezerSet)
        statusText = findViewById(R.id.txtStatus)
        statusDetailText = findViewById<TextView>(R.id.txtStatusDetail)
        plusButton = findViewById(R.id.btnFreezerPlus)
        minusButton = findViewById(R.id.btnFreezerMinus)
        connectButton = findViewById(R.id.btnConnect)
        selectBluetoothButton = findViewById(R.id.btnSelectBluetooth)
        selectBluetoothButton.backgroundTintList =
            ColorStateList.valueOf(Color.parseColor("#9174da"))

        // Runs before the listeners are set, so the screen opens disconnected with the plus and
        // minus buttons disabled.
        resetUi()

        connectButton.setOnClickListener(ControlClickListener(this, 0))
        selectBluetoothButton.setOnClickListener(ControlClickListener(this, 1))

        plusButton.setOnClickListener(ControlClickListener(this, 3))
        minusButton.setOnClickListener(ControlClickListener(this, 2))

        // Two periodic tasks, with codes 0 and 1, start half a second after creation.
        handler.postDelayed(PeriodicTask(this, 0), 500L)
        handler.postDelayed(PeriodicTask(this, 1), 500L)

    }

    fun adjustSetTemperature(step: Int) {
        // Presses are ignored unless the socket is connected. At -16, one +1 step gives -15, and a
        // second step stays at -15 because of the clamp.
        if (socket?.isConnected == true) {
            pendingChange = true
            setTemperature = (setTemperature + step).coerceIn(-25, -15)
            freezerSetText.text = formatTemperature(setTemperature)
            freezerSetText.setTextColor(ContextCompat.getColor(this, R.color.set_editing))
            // Marks when the last edit happened; pendingChange records that the target changed.
            lastEditTime = System.currentTimeMillis()
        }
    }

    @JvmField
    var pendingChange = false

    @JvmField
    val scanTimeoutMs = 3000L // 3s

    fun parseTemperatures(str: String) {
        // Every number parsed from one string shares this timestamp, which is also stored as
        // lastScanTime.
        lastScanTime = System.currentTimeMillis()
        val timestamp = lastScanTime
        // The text splits on runs of characters other than digits and minus, so "-18;-20" gives
        // -18 and -20. Pieces like "-" or "5-3" fail toInt and are skipped.
        str.split(Regex("[^\\d-]+")).filter { it.isNotEmpty() }.forEach { part ->
            try {
                val value = part.toInt()
                temperatureReadings.add(Pair(value, timestamp))
            } catch (_: Exception) {}
        }
    }

    fun showPairedDevices() {
        val ad = adapter
        if (ad == null || !ad.isEnabled) {
            Toast.makeText(this, "Увімкніть Bluetooth на телефоні", Toast.LENGTH_SHORT).show()
            return
        }

        // Android 12 (S) and later need BLUETOOTH_CONNECT; older versions check fine location
        // instead.
        val permGranted = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            ContextCompat.checkSelfPermission(this, "android.permission.BLUETOOTH_CONNECT") == PackageManager.PERMISSION_GRANTED
        } else {
            ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED
        }
        if (!permGranted) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                ActivityCompat.requestPermissions(
                    this,
                    arrayOf("android.permission.BLUETOOTH_CONNECT"),
                    PERM_REQUEST
                )
            } else {
                ActivityCompat.requestPermissions(
                    this,
                    arrayOf("android.permission.ACCESS_FINE_LOCATION"),
                    PERM_REQUEST
                )
            }
            // Stops here; onRequestPermissionsResult calls this method again once the permission
            // is granted.
            return
        }

        // A null bonded set ends the method without any message.
        val paired = ad.bondedDevices ?: return
        val devices = paired.toList()

        if (devices.isEmpty()) {
            // With no bonded devices, StatusUpdater code 5 is posted instead of showing a dialog.
            handler.post(StatusUpdater(this, 5))
            return
        }

        // Items are built from devices in list order, and the same list goes to the listener; a
        // device with no name shows a dash.
        AlertDialog.Builder(this)
            .setItems(devices.map { it.name ?: "—" }.toTypedArray(),
                DeviceSelectListener(this, devices)
            )
            .show()
    }

    fun setButtonsEnabled(b: Boolean) {
        plusButton.isEnabled = b
        minusButton.isEnabled = b
    }

    /**
     * Needs the views from onCreate to be assigned first. It removes the blink task, restores the
     * placeholder texts, disables the buttons and drops the pending edit and all readings.
     */
    fun resetUi() {
        scanning = false
        // Stops the blinking so it cannot run against a reset UI.
        blinkTask?.let { handler.removeCallbacks(it) }
        scanning = false

        statusText.text = "Морозилка: ${deviceName ?: "—"}"
        statusDetailText.text = ""
        connectButton.setBackgroundResource(R.drawable.btn_circle_green_dim)
        tempText.text = "Температура: -- °C"
        freezerSetText.text = "--"

        setButtonsEnabled(false)
        pendingChange = false
        lastUpdateTime = 0L
        temperatureReadings.clear()
    }

    override fun onDestroy() {
        super.onDestroy()
        // The repeating tasks and the connection end with the screen; a new one starts disconnected.
        handler.removeCallbacksAndMessages(null)
        try {
            // Errors on close are ignored because the activity is already being destroyed.
            socket?.close()
        } catch (_: Exception) {}
    }

}

/*
 * Home screen for the DEM_RUNG app type. Its two mode buttons save type as vibrate or no_vibrate,
 * open ClockKimActivity and start BackgroundService, while logout blanks the session and returns
 * to LoginActivity. On creation it stops any running BackgroundService, starts BLEConnectService
 * and subscribes to EventBus, turning BLEConnectionStateChange events into toasts. It also
 * requests location permission, and when BLUETOOTH_CONNECT is already granted it turns the
 * Bluetooth adapter off and back on and logs the bonded devices.
 */
package vn.zensarix.presentation

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGatt
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.core.app.ActivityCompat
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import vn.zensarix.R
import vn.zensarix.presentation.ble.BLEConnectService
import vn.zensarix.presentation.objects.BLEConnectionStateChange

class MainActivity : ComponentActivity() {
    private var btnRung: Button? = null
    private var btnNoRung: Button? = null
    private var logoutBtn: Button? = null
    private var btnConnectRemote: Button? = null
    private lateinit var sharedPreferences: SharedPreferences
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        btnRung = findViewById(R.id.btnRung)
        btnNoRung = findViewById(R.id.btnNoRung)
        btnConnectRemote = findViewById(R.id.btnConnectRemote)
        // Registered here and unregistered in onDestroy, so events reach the activity for its
        // whole lifetime and the bus drops its reference afterwards.
        EventBus.getDefault().register(this)
        logoutBtn = findViewById(R.id.btnLogout)
        sharedPreferences = getSharedPreferences(getString(R.string.app_name), MODE_PRIVATE)
        // Stopping BackgroundService here means it runs again only after a mode button is pressed;
        // BLEConnectService is started with the application context.
        stopService(Intent(this, BackgroundService::class.java))
        startService(Intent(applicationContext, BLEConnectService::class.java))
        logoutBtn?.setOnClickListener { view: View? ->

            stopService(Intent(this, BackgroundService::class.java))
            // Blank user and token make LoginActivity.checkLogin treat the session as gone, and
            // resetting appType to DEM_RUNG matches LoginActivity's default.
            val editor = sharedPreferences.edit()
            editor.putString("user", "")
            editor.putString("token", "")
            editor.putString("type", "")
            editor.putString("appType", "DEM_RUNG")
            editor.apply()
            startActivity(Intent(this, LoginActivity::class.java))
            finish()
        }
        btnRung?.setOnClickListener { view: View? ->
            val editor = sharedPreferences.edit()
            // apply updates the in-memory preferences at once, so the type is readable by the
            // activity and service started next in the same process.
            editor.putString("type", "vibrate")
            editor.apply()
            startActivity(Intent(this, ClockKimActivity::class.java))
            startService(Intent(this, BackgroundService::class.java))
            finish()
        }
        btnNoRung?.setOnClickListener { view: View? ->
            val editor = sharedPreferences.edit()
            editor.putString("type", "no_vibrate")
            editor.apply()
            startActivity(Intent(this, ClockKimActivity::class.java))
            startService(Intent(this, BackgroundService::class.java))
            finish()
        }
        btnConnectRemote?.setOnClickListener { view: View? ->
            startActivity(Intent(this, BLEActivity::class.java))
        }

        // The request is asynchronous and does not wait for the user, so the permission check
        // below only sees what was already granted.
        ActivityCompat.requestPermissions(
            this, arrayOf(
                Manifest.permission.ACCESS_FINE_LOCATION
            ), 1001
        )
        val bluetoothAdapter = BluetoothAdapter.getDefaultAdapter()

        // We need to check if the permission is granted or not
        if (ActivityCompat.checkSelfPermission(
                this,
                Manifest.permission.BLUETOOTH_CONNECT
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            // If the permission is not granted, we return
            return
        }

        // Restart Bluetooth
        bluetoothAdapter.disable()
        // Re-enabling is posted to the main looper 2000 ms later, so onCreate does not block while
        // the adapter turns off.
        Handler(Looper.getMainLooper()).postDelayed({ bluetoothAdapter.enable() }, 2000)

        //Now getting the paired device list
        val bondedDevices = BluetoothAdapter.getDefaultAdapter().bondedDevices
        for (device in bondedDevices) {
            // A device with a null name makes trim throw; the exception is printed and the loop
            // moves on to the next device.
            try {

                Log.d("devdebug", "check unpair " + device.name)

                if ("BWATCH0001".equals(device.name.trim())) {
                }

            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * EventBus delivers on the posting thread by default, so each toast is wrapped in
     * runOnUiThread; statuses other than the three below are ignored, and when event.toast is
     * false a short placeholder replaces the text.
     */
    @Subscribe
    fun onBLEConnectionStateChange(event: BLEConnectionStateChange) {
        when (event.status) {
            -123 -> // Chờ kết nối
                runOnUiThread {
                    Toast.makeText(
                        this@MainActivity,
                        if (event.toast) "Chờ kết nối BLE" else ".",
                        Toast.LENGTH_SHORT
                    ).show()
                }

            BluetoothGatt.GATT_SUCCESS -> {
                Log.w("devdebug", "Kết nối BLE thành công")
                runOnUiThread {
                    Toast.makeText(
                        this@MainActivity,
                        if (event.toast) "Kết nối BLE thành công" else "..",
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }

            BluetoothGatt.GATT_FAILURE -> {
                runOnUiThread {
                    Toast.makeText(
                        this@MainActivity,
                        if (event.toast) "Kết nối BLE thất bại" else "x",
                        Toast.LENGTH_SHORT
                    )
                        .show()
                }
            }

        }
    }


    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }


}

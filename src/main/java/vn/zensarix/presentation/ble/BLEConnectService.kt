/*
 * Runs as a foreground service that keeps one BLE GATT connection, writes short command strings to
 * a TX characteristic and posts RX notifications to EventBus as hex text. onStartCommand registers
 * for EventBus, loads the user and the command strings from SharedPreferences, opens a socket and
 * starts a keep-alive that writes INTERVAL_PORT every 3 s. A BLEConnectAction event calls
 * connectGatt, and then gattCallback takes over: on connect it discovers services, then
 * onServicesDiscovered turns on RX notifications, and onCharacteristicChanged forwards the data. A
 * failed connection schedules another BLEConnectAction with a higher attempt count, up to a fixed
 * limit. bleGat is read and replaced by EventBus handlers, the timer thread and the GATT callback
 * thread.
 */
package vn.zensarix.presentation.ble

import android.annotation.SuppressLint
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.content.Intent
import android.content.SharedPreferences
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.util.Log

import androidx.core.app.NotificationCompat

import com.google.gson.Gson

import io.socket.client.IO
import io.socket.client.Socket

import java.net.URISyntaxException
import java.util.Timer
import java.util.TimerTask
import java.util.UUID

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

import vn.zensarix.R
import vn.zensarix.presentation.Utils
import vn.zensarix.presentation.objects.BLEChangeShowToast
import vn.zensarix.presentation.objects.BLEConnectAction
import vn.zensarix.presentation.objects.BLEConnectionStateChange
import vn.zensarix.presentation.objects.BluetoothEvent
import vn.zensarix.presentation.objects.CloseBLEDevice
import vn.zensarix.presentation.objects.ConnectBle
import vn.zensarix.presentation.objects.PortRemoteChange
import vn.zensarix.presentation.objects.SendToRemote
import vn.zensarix.presentation.objects.User

class BLEConnectService : Service() {
    /**
     * TX and RX are both looked up under this service, so writes and notification setup do nothing
     * on a device that lacks it.
     */
    val SERVICE_UUID: UUID = UUID.fromString("0000FFE0-0000-1000-8000-00805F9B34FB")
    /**
     * writeToBLE looks this characteristic up again for every outgoing command.
     */
    val TX_CHARACTERISTIC_UUID: UUID =
        UUID.fromString("0000FFE2-0000-1000-8000-00805F9B34FB") // UUID thuộc tính TX
    /**
     * onServicesDiscovered turns on notifications only for this characteristic.
     */
    val RX_CHARACTERISTIC_UUID: UUID =
        UUID.fromString("0000FFE1-0000-1000-8000-00805F9B34FB") // UUID thuộc tính RX

    private val TAG = "devdebug"
    /**
     * Holds the last address requested by BLEConnectAction; the retry timer reconnects to this
     * value.
     */
    var bleAddress = ""
    /**
     * Assigned only in onBLEConnectAction; the success branch of onConnectionStateChange reads it,
     * and that branch runs only after a connectGatt call made there.
     */
    private lateinit var bleDevice: BluetoothDevice
    /**
     * A null value means no connection in use; the keep-alive skips its tick and writeToBLE
     * returns early.
     */
    private var bleGat: BluetoothGatt? = null
    /**
     * Holds the attempt number from the last accepted BLEConnectAction; a failure posts a new
     * action with this value plus one.
     */
    var countTryConnect: Int = 0
    private enum class PORT_STATUS {OPEN, CLOSE}
    private var GATT: BluetoothGatt? = null
    private var sharedPreferences: SharedPreferences? = null
    private var mUserName: String = ""
    private var socketIO: Socket? = null
    /**
     * Holds the command strings written to the device; the defaults are replaced from
     * SharedPreferences when a user is stored, and by PortRemoteChange events.
     */
    private var OPEN_PORT = "A"
    private var CLOSE_PORT = "a"
    private var INTERVAL_PORT = "b"
    private var controlType: Int = 1
    private var portStatus: PORT_STATUS = PORT_STATUS.CLOSE

    /**
     * Passed unchanged into every BLEConnectionStateChange that this service posts.
     */
    private var mShowToast: Boolean = false

    var serviceId: UUID? = null
    /**
     * Runs the keep-alive on a single background thread; once onDestroy cancels it, any further
     * schedule call throws IllegalStateException.
     */
    private var timerSendToRemote = Timer()

    override fun onCreate() {
        super.onCreate()
        // Enters the foreground state on creation, before any start command is handled.
        startForegroundService()
    }

    /**
     * Needs sharedPreferences to have been set by onStartCommand; before that, the !! throws.
     */
    fun saveBluetoothDeviceName(name: String) {
        val editor = sharedPreferences!!.edit()
        editor.putString("bluetooth_device_name", name)
        editor.apply()
    }

    fun saveBluetoothDeviceAddress(address: String) {
        val editor = sharedPreferences!!.edit()
        editor.putString("bluetooth_device_address", address)
        editor.apply()
    }

    /**
     * Can run many times for one instance; EventBus throws when a subscriber registers twice, so
     * the empty catch makes later calls go on to reload the settings.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        try {
            EventBus.getDefault().register(this)
        } catch (e: RuntimeException) {

        }
        sharedPreferences = getSharedPreferences(getString(R.string.app_name), MODE_PRIVATE)

        // Gson returns null for empty input, so with no stored user nothing below runs: no socket,
        // no keep-alive, and the default command strings stay.
        val json = sharedPreferences!!.getString("user", "")
        val objUser = Gson().fromJson<User>(json, User::class.java)
        if (objUser != null) {
            mUserName = objUser.userName.toString()

            // These defaults match the field initializers, so a missing key leaves that command
            // unchanged.
            OPEN_PORT =
                sharedPreferences!!.getString("open_port", "A").toString()
            CLOSE_PORT =
                sharedPreferences!!.getString("close_port", "a").toString()
            INTERVAL_PORT =
                sharedPreferences!!.getString("interval_port", "b").toString()
            controlType =
                sharedPreferences!!.getInt("control_port", 1)

            try {
                // If the URI is rejected, socketIO stays null, and the safe call in onDestroy
                // allows for that.
                socketIO = IO.socket(Utils.BASE_URL)
                socketIO?.connect()
            } catch (e: URISyntaxException) {
                e.printStackTrace()
            }

            sendToRemote()
        }

        // After the system kills the service it restarts it with a null intent; this method never
        // reads the intent.
        return START_STICKY
    }

    /**
     * Each run schedules the next run 3000 ms later, so INTERVAL_PORT goes out about every 3 s. A
     * tick with no connection is skipped, but the chain still goes on.
     */
    private fun sendToRemote(){
        try {
            timerSendToRemote.schedule(object : TimerTask() {
                override fun run() {
                    if (bleGat != null) {
                        writeToBLE(INTERVAL_PORT)
                    }
                    sendToRemote()
                }
            },3000)
        }catch (e:IllegalStateException){

        }
    }

    override fun onBind(p0: Intent?): IBinder? {
        // Service is only started, never bound, so it returns no binder.
        return null
    }

    private fun startForegroundService() {
        val CHANNEL_ID = "my_service_channel"
        val channel = NotificationChannel(
            CHANNEL_ID,
            "My Service",
            NotificationManager.IMPORTANCE_LOW
        )
        val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        // Creating a channel whose id already exists does not add a second channel.
        manager.createNotificationChannel(channel)

        val notification: Notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("Sức khỏe")
            .setContentText("đang kiểm tra sức khỏe của bạn")
            .setSmallIcon(android.R.drawable.ic_media_play)
            .setOngoing(true)
            .build()

        // startForeground rejects id 0, so 1 is used.
        startForeground(1, notification)
    }

    @Subscribe
    fun onBLEConnectAction(event: BLEConnectAction) {
        if (event.countTryConnect >= 4) {
            return
        }
        countTryConnect = event.countTryConnect
        // Posts -123 for both status and state before each attempt, ahead of any real callback.
        EventBus.getDefault().post(BLEConnectionStateChange(-123, -123,  mShowToast))
        // Closes the old handle first, so only one GATT client is held at a time.
        bleGat?.close()
        bleGat = null
        val bluetoothAdapter = (getSystemService(BLUETOOTH_SERVICE) as BluetoothManager).adapter
        bleAddress = event.address
        bleDevice = bluetoothAdapter.getRemoteDevice(event.address)
        // autoConnect false makes one direct attempt, and TRANSPORT_LE forces the LE transport.
        bleGat = bleDevice.connectGatt(this, false, gattCallback, BluetoothDevice.TRANSPORT_LE)
    }

    @Subscribe
    fun onBLEChangeShowToast(event: BLEChangeShowToast) {
        mShowToast = event.show
    }

    @SuppressLint("MissingPermission")
    fun writeToBLE(dataStr:String) {
        val characteristic =
            bleGat?.getService(SERVICE_UUID)?.getCharacteristic(TX_CHARACTERISTIC_UUID)

        // && binds tighter than ||, so the test reads: null, or (no WRITE and no
        // WRITE_NO_RESPONSE).
        if (characteristic == null || (characteristic.properties and BluetoothGattCharacteristic.PROPERTY_WRITE) == 0 &&
            (characteristic.properties and BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) == 0
        ) {
            return
        }

        characteristic.writeType = BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
        // Sends the string's UTF-8 bytes; "A" becomes one byte, 0x41.
        characteristic.value = dataStr.toByteArray()

        bleGat?.writeCharacteristic(characteristic)
    }

    @Subscribe
    fun onPortRemoteChange(event: PortRemoteChange) {
        OPEN_PORT = event.openPort
        CLOSE_PORT = event.closePort
        INTERVAL_PORT = event.interPort
        controlType = event.controlType
    }

    @Subscribe
    fun onCloseBLEDevice(event: CloseBLEDevice) {
        if (bleGat != null) {
            bleGat?.disconnect()
            bleGat?.close() // Gọi để xóa tài nguyên
            // With a null handle, the keep-alive skips its writes until a new BLEConnectAction
            // comes in.
            bleGat = null
        }
    }

    @Subscribe
    fun onSendToRemote(event: SendToRemote) {
        writeToBLE(event.key)
        Handler(Looper.getMainLooper()).postDelayed({
            writeToBLE(CLOSE_PORT)
        }, 600)
    }


    override fun onDestroy() {
        super.onDestroy()
        // Unregistering first stops events from starting new connections while the rest is torn
        // down.
        EventBus.getDefault().unregister(this)
        timerSendToRemote.cancel()
        socketIO?.disconnect()
        bleGat?.disconnect()
        bleGat?.close() // Gọi để xóa tài nguyên
        bleGat = null
    }

    /**
     * Android calls these methods on a background thread, not the main thread.
     */
    private var gattCallback: BluetoothGattCallback = object : BluetoothGattCallback() {
        @SuppressLint("MissingPermission")
        override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
            super.onConnectionStateChange(gatt, status, newState)
            EventBus.getDefault().post(BLEConnectionStateChange(status, newState, mShowToast))
            if (status == 257) {
                Log.w(TAG, "Kết nối BLE thất bại")
                return
            } else if (status != 0) {
                Log.i(TAG, "onConnectionStateChange != GATT_SUCCESS")
                // Thử kết nối lại BLE
                if (bleGat != null) {
                    bleGat?.disconnect()
                    bleGat?.close()
                    bleGat = null
                }
                val timer = Timer()

                // Example: attempt 2 fails and posts 3; if attempt 3 also fails it posts 4, which
                // onBLEConnectAction drops.
                timer.schedule(object : TimerTask() {
                    override fun run() {
                        val event = BLEConnectAction(mAddress = bleAddress, mCountTryConnect = countTryConnect + 1)
                        EventBus.getDefault().post(event)
                    }
                }, 3000)

                return
            } else if (status == BluetoothGatt.GATT_SUCCESS) {
                Log.i(TAG, "onConnectionStateChange SUCCESS")
                // A device with no name is stored as an empty string.
                saveBluetoothDeviceName(bleDevice.name ?: "")
                saveBluetoothDeviceAddress(bleDevice.address!!)
                val event = ConnectBle(mIsConnect = true)
                EventBus.getDefault().post(event)
            }

            // Xử lý trạng thái kết nối BLE
            when (newState) {
                BluetoothProfile.STATE_CONNECTED -> {
                    Log.i(TAG, "onConnectionStateChange CONNECTED")
                    // Đã kết nối với thiết bị GATT, có thể tìm kiếm dịch vụ và đặc trưng
                    gatt.discoverServices()
                }

                BluetoothProfile.STATE_DISCONNECTED -> {
                    Log.i(TAG, "onConnectionStateChange DISCONNECTED")
                    // Đã ngắt kết nối từ thiết bị GATT
                }
            }
        }

        @SuppressLint("MissingPermission")
        override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
            super.onServicesDiscovered(gatt, status)
            if (status != BluetoothGatt.GATT_SUCCESS) {
                return
            }
            GATT = gatt

            gatt.let { bluetoothGatt ->
                bluetoothGatt.services?.forEach { service ->
                    if (service.uuid == SERVICE_UUID) {
                        // Tìm thuộc tính RX trong dịch vụ
                        service.characteristics?.forEach { characteristic ->
                            if (characteristic.uuid == RX_CHARACTERISTIC_UUID) {
                                val serviceObj = gatt.getService(SERVICE_UUID)
                                val characteristic = serviceObj?.getCharacteristic(RX_CHARACTERISTIC_UUID)

                                // Kiểm tra xem thuộc tính tồn tại
                                if (characteristic != null) {
                                    gatt.setCharacteristicNotification(characteristic, true)
                                    // Lấy Descriptor đặc biệt để bật thông báo
                                    val descriptor = characteristic.getDescriptor(
                                        UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
                                    )
                                    if (descriptor != null) {
                                        descriptor.value =
                                            BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                                        gatt.writeDescriptor(descriptor)
                                    }
                                    // Đã bật thông báo, giờ chúng ta có thể nhận dữ liệu từ characteristic này.
                                }
                            }
                        }
                    }
                }
            }
        }


        override fun onCharacteristicRead(
            gatt: BluetoothGatt?,
            characteristic: BluetoothGattCharacteristic?,
            status: Int
        ) {
            super.onCharacteristicRead(gatt, characteristic, status)
            // Logs the bytes as signed decimals joined by commas, so 0xFF shows as -1.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                val data = characteristic?.value
                Log.d(TAG, "onCharacteristicRead data: ${data?.joinToString(",")}")

            }
        }

        override fun onCharacteristicWrite(
            gatt: BluetoothGatt?,
            characteristic: BluetoothGattCharacteristic?,
            status: Int
        ) {
            super.onCharacteristicWrite(gatt, characteristic, status)
        }


        override fun onCharacteristicChanged(
            gatt: BluetoothGatt?,
            characteristic: BluetoothGattCharacteristic?
        ) {
            super.onCharacteristicChanged(gatt, characteristic)
            // Xử lý dữ liệu nhận từ thuộc tính RX
            val data = characteristic?.value
            // Empty payloads are not posted. Each byte becomes two uppercase hex digits joined by
            // spaces, and Formatter treats a Byte as unsigned, so bytes 0x0A and 0xFF become "0A
            // FF".
            if (data != null && data.isNotEmpty()) {
                // Dữ liệu nhận được ở dạng bytes, bạn có thể xử lý nó tại đây
                val hexOutput = data.joinToString(" ") { String.format("%02X", it) }
                Log.d(TAG, "Dữ liệu BLE (hex): $hexOutput")
                val event = BluetoothEvent(hexOutput)
                EventBus.getDefault().post(event)
            }
        }

        override fun onDescriptorRead(
            gatt: BluetoothGatt?,
            descriptor: BluetoothGattDescriptor?,
            status: Int
        ) {
            super.onDescriptorRead(gatt, descriptor, status)
        }

        override fun onDescriptorWrite(
            gatt: BluetoothGatt?,
            descriptor: BluetoothGattDescriptor?,
            status: Int
        ) {
            super.onDescriptorWrite(gatt, descriptor, status)
        }
    }
}

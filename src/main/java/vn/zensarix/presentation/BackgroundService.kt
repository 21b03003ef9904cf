/*
 * A foreground Android service keeps a Socket.IO connection open for the stored user and turns
 * server events and EventBus events into vibrations and press-count updates. onCreate reads the
 * mode and user from SharedPreferences, registers socket listeners whose event names are built
 * from the user name, shows the foreground notification and starts a periodic logging loop.
 * Bluetooth and remote-key events from EventBus are emitted to the server while a user is known
 * and the socket is connected; otherwise they are handled locally. countVibrate is shared by
 * socket callbacks, EventBus handlers and Timer threads, and every change is posted as a
 * CountVibrate event.
 */
package vn.zensarix.presentation

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.IBinder
import android.os.Vibrator
import android.util.Log
import androidx.core.app.NotificationCompat
import com.google.gson.Gson
import io.socket.client.IO
import io.socket.client.Socket
import java.net.URISyntaxException
import java.util.Timer
import java.util.TimerTask
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.json.JSONObject
import vn.zensarix.R
import vn.zensarix.presentation.objects.BluetoothEvent
import vn.zensarix.presentation.objects.CountVibrate
import vn.zensarix.presentation.objects.SendToRemote
import vn.zensarix.presentation.objects.ServiceSendToRemote
import vn.zensarix.presentation.objects.User

class BackgroundService : Service() {
    private val TAG = "appdebug"
    private var job: Job? = null
    private val channelId = "wear_service_channel"

    private lateinit var vibrator: Vibrator
    private var USER_NAME: String = ""
    private var socket: Socket? = null
    private var TYPE = "vibrate"

    private lateinit var sharedPreferences: SharedPreferences

    /**
     * Selects the counting behaviour in vibrate() and endVibrate(): 1 gives short pulses with a
     * 10-second reset, and 2 gives the configuration path that ends through timerCheckEndConfig().
     */
    private val vibrateMode: Int = 1
    private val vibrateLength: String = "short"
    private var timeOutVibrate: Timer? = null
    private var timerCheckEndConfigMode: Timer? = null
    private var countVibrate = 0
    /**
     * Maps lists of press counts to a signal number; getCountVibrateForSignal() reads it when a
     * configuration sequence ends.
     */
    private var customVibrateHashmapList = HashMap<List<Int>, Int>()

    private fun connectSocket() {
        try {
            val options = IO.Options()
            options.transports = arrayOf("websocket")
            options.reconnection = true
            options.secure = false

            socket = IO.socket(Utils.BASE_URL, options)


            socket?.on("connect") { args ->
            }

            socket?.on("connect_error") { args ->
            }

            // The event name is the user name itself, so connectSocket() must run after onCreate
            // sets USER_NAME. With no stored user, the listeners are registered on "",
            // "-bluetooth-vibrate" and "-bluetooth-open-device".
            socket?.on(USER_NAME) { args ->
                if (TYPE == "vibrate") {
                    val data = args[0] as JSONObject

                    val vibrate = data.getString("vibrate")

                    // Values of two characters or fewer are ignored, while "short_long" passes and
                    // is played as a pulse sequence.
                    if (vibrate.length > 2) {
                        vibrate(baseContext, vibrate)
                    }

                }
            }

            socket?.on(USER_NAME + "-bluetooth-vibrate") { args ->
                val data = args[0] as JSONObject

                val vibrate = data.getString("vibrate")

                if (vibrate.length > 2) {
                    // Only "start" reaches vibrate(); "end" and other values do nothing in this
                    // listener.
                    if (vibrate == "start") {
                        vibrate()
                    }
                }
            }

            socket?.on(USER_NAME + "-bluetooth-open-device") { args ->
                val data = args[0] as JSONObject

                val key = data.getString("key-open-device")

                // The counter is reset before the key is passed on, so observers see the count
                // cleared before SendToRemote arrives.
                countVibrate = 0
                EventBus.getDefault().post(CountVibrate(countVibrate))
                EventBus.getDefault().post(SendToRemote(key))
            }

            socket?.connect()
        } catch (e: URISyntaxException) {
            e.printStackTrace()
        }
    }

    override fun onCreate() {
        super.onCreate()
        EventBus.getDefault().register(this)
        createNotificationChannel()
        vibrator = this.baseContext.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator

        sharedPreferences = getSharedPreferences(getString(R.string.app_name),
            Context.MODE_PRIVATE)

        TYPE = sharedPreferences.getString("type", "vibrate").toString()

        val userJson = sharedPreferences.getString("user", "")
        val gson = Gson()
        // Gson gives null for the empty default, so a missing user leaves USER_NAME as "".
        val user = gson.fromJson(userJson, User::class.java)

        if (user != null) USER_NAME= user.userName.toString()
        connectSocket()

        val notification: Notification = NotificationCompat.Builder(this, channelId)
            .setContentTitle("Wear Service")
            .setContentText("Đang chạy nền...")
            .setSmallIcon(R.mipmap.ic_launcher)
            .build()

        // The notification uses channelId, so createNotificationChannel() must run before this
        // call.
        startForeground(1, notification)

        // Job để mô phỏng công việc nền
        job = CoroutineScope(Dispatchers.IO).launch {
            while (isActive) {
                // Thực hiện công việc nền ở đây
                Log.d(TAG, "Service đang chạy trên Wear OS...")
                delay(10000) // Giả lập công việc mỗi 10 giây
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
        job?.cancel()
        Log.d(TAG, "Service đã dừng.")
        // The main listener is detached before disconnecting, so the socket stops delivering
        // vibration events to this instance.
        socket?.off(USER_NAME)
        socket?.disconnect()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    private fun createNotificationChannel() {
        val channel = NotificationChannel(
            channelId,
            "Wear Service Channel",
            NotificationManager.IMPORTANCE_DEFAULT
        )
        val manager = getSystemService(NotificationManager::class.java)
        manager.createNotificationChannel(channel)
    }

    // Plays a "_"-separated sequence of "short"/"long" pulses
    private fun vibrate(context: Context, time: String) {
        if (vibrator.hasVibrator()) {
            // A string without "_" becomes a single short pulse. For example, "short_long_short"
            // plays 50, 210 and 50 ms, and each step is followed by a 220 ms sleep. Unknown tokens
            // only add the sleep.
            var timeList = time.split("_").toList()
            if (timeList.size == 1) {
                timeList = listOf("short")
            }

            // Running on a separate thread keeps the sleeps off the socket callback thread.
            Thread {
                timeList.forEach { timeStr ->
                    if (timeStr == "short") {
                        vibrator.vibrate(50)
                    } else if (timeStr == "long") {
                        vibrator.vibrate(210)
                    }
                    Thread.sleep(220)
                }
            }.start()
        }
    }


    @Subscribe
    fun onServiceSendToRemote(event: ServiceSendToRemote) {
        // This fallback makes the same two posts as the "-bluetooth-open-device" listener, so a
        // missing user or a dropped connection still delivers the key locally.
        if (USER_NAME == "" || socket == null || socket?.connected() != true) {
            countVibrate = 0
            EventBus.getDefault().post(CountVibrate(countVibrate))
            EventBus.getDefault().post(SendToRemote(event.key))
        } else {
            // With a live socket, the key is sent to the server with the user name and not posted
            // locally.
            val output = JSONObject()
            output.put("userName", USER_NAME)
            output.put("key-open-device", event.key)
            socket?.emit("bluetooth-open-device", output)
        }
    }

    @Subscribe
    fun onBluetoothEvent(event: BluetoothEvent) {
        // Without a connected socket, key 15 vibrates locally;
        // with one, keys 15/14 are forwarded as "start"/"end"

        if (USER_NAME == "" || socket == null || socket?.connected() != true) {
            if (event.key == "15") {
                vibrate()
            } else if (event.key == "14") {
                // Nothing to do locally for the end signal
            }

        } else {
            // Keys other than "15" and "14" leave this object unsent.
            val output = JSONObject()
            output.put("userName", USER_NAME)

            when(event.key) {
                "15" -> {
                    output.put("vibrate", "start")
                    socket?.emit("bluetooth-vibrate", output)
                }
                "14" -> {
                    output.put("vibrate", "end")
                    socket?.emit("bluetooth-vibrate", output)
                }
                else -> {
                    // Nothing
                }
            }

        }


    }

    /**
     * Each press increments countVibrate. With the fixed settings (mode 1, "short"), it posts the
     * count, pulses 100 ms when TYPE is "vibrate", and restarts a 10-second timer that resets the
     * count. For example, three presses within 10 seconds post 1, 2 and 3, then post 0 ten seconds
     * after the last one. When TYPE is not "vibrate", the presses are still counted.
     */
    private fun vibrate() {
        countVibrate++

        if (vibrateMode == 1) {
            EventBus.getDefault().post(CountVibrate(countVibrate))
            if (vibrateLength == "long") {
                //Long vibrate
                if (TYPE == "vibrate") {
                    vibrator.vibrate(500)
                }
            } else {
                //Short vibrate

                //cancel timeout
                if (timeOutVibrate != null) {
                    // The previous timer is cancelled so that each new press extends the 10-second
                    // window instead of adding another reset.
                    timeOutVibrate?.cancel()
                    timeOutVibrate = null
                }

                if (TYPE == "vibrate") {
                    vibrator.vibrate(100)
                }

                timeOutVibrate = Timer()
                timeOutVibrate!!.schedule(object : TimerTask() {
                    override fun run() {
                        // This runs on the Timer's own thread, not on the caller's thread.
                        countVibrate = 0
                        EventBus.getDefault().post(CountVibrate(countVibrate))

                    }
                }, 10000)
            }
        } else {
            // In mode 2 only the first press vibrates. Cancelling the end-of-config timer lets the
            // count keep growing while presses continue.
            if (TYPE == "vibrate" && countVibrate == 1) {
                vibrator.vibrate(200)
            }
            EventBus.getDefault().post(CountVibrate(countVibrate))
            if (timerCheckEndConfigMode != null) {
                timerCheckEndConfigMode?.cancel()
                timerCheckEndConfigMode = null
            }
        }
    }

    /**
     * In mode 2 the end signal starts the 2-second wait that closes the sequence; in mode 1 it
     * only stops a long vibration.
     */
    private fun endVibrate() {
        if (vibrateMode == 2) {
            timerCheckEndConfig()
        } else {
            if (vibrateLength == "long") {
                //Cancel long vibrate
                vibrator.cancel()
            }
        }
    }

    /**
     * Each call replaces any pending timer, so the sequence is evaluated 2 seconds after the most
     * recent end signal.
     */
    private fun timerCheckEndConfig() {
        if (timerCheckEndConfigMode != null) {
            timerCheckEndConfigMode?.cancel()
            timerCheckEndConfigMode = null
        }

        timerCheckEndConfigMode = Timer()
        timerCheckEndConfigMode!!.schedule(object : TimerTask() {
            override fun run() {
                // The raw press count is translated through customVibrateHashmapList; a result of
                // 0 means no mapping, so nothing is posted or played.
                val count = getCountVibrateForSignal()

                if (count != 0) {
                    // The mapped signal is posted with the extra "#6c0e0e" argument, and it is
                    // vibrated as that many long pulses.
                    EventBus.getDefault().post(CountVibrate(count, "#6c0e0e"))
                    if (TYPE == "vibrate") {
                        vibrateNum(count)
                    }
                }

                timerCheckEndConfigMode?.cancel()
                timerCheckEndConfigMode = null
            }
        }, 2000)

    }

    /**
     * Every entry is scanned, and the last match in HashMap iteration order wins. For example,
     * with {[1,2]→3, [4]→5} and countVibrate 2, the result is 3; with countVibrate 3 it is 0.
     */
    private fun getCountVibrateForSignal(): Int {
        var count = 0
        for (item in customVibrateHashmapList) {
            if (item.key.indexOf(countVibrate) != -1) {
                count = item.value
            }
        }
        return count
    }

    private fun vibrateNum(count: Int) {
        var interval: Int = 1000
        var duration: Int = 500

        // Index 0 stays 0, so the pattern starts at once, followed by on/off pairs. For count 2
        // the pattern is [0,500,1000,500,1000]. Passing -1 plays it once without repeating.
        var newPattern = LongArray((count*2) + 1)
        for (i in 1..count) {
            newPattern[(i * 2) - 1] = duration.toLong()
            newPattern[i * 2] = interval.toLong()
        }

        vibrator.vibrate(newPattern, -1)
    }
}

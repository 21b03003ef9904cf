/*
 * Shows an always-on, dimmed clock screen with the date, a short weekday label, battery
 * percentage, the saved account name and a count that arrives over EventBus. onCreate runs in a
 * fixed order: it registers with EventBus, sets the window flags and brightness, inflates the
 * layout and looks up the views. Then it starts the one-second date ticker and the battery
 * receiver, and reads the saved type and user from shared preferences. The ticker, receiver and
 * subscription all work on the main thread, and onDestroy removes all three. A tap on the press
 * button posts a ServiceSendToRemote event carrying "A" to whichever subscribers handle it.
 */
package vn.zensarix.presentation

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.graphics.Color
import android.os.BatteryManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.WindowManager
import android.widget.Button
import android.widget.TextView
import androidx.activity.ComponentActivity
import com.google.gson.Gson
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import vn.zensarix.R
import vn.zensarix.presentation.objects.CountVibrate
import vn.zensarix.presentation.objects.ServiceSendToRemote
import vn.zensarix.presentation.objects.User

class ClockKimActivity : ComponentActivity() {

    /**
     * Bound to the main looper so the ticker can write to views directly; onDestroy must use this
     * same handler to cancel the pending callback.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Assigned in watchFaceWithSeconds, which onCreate calls, so it is set before onDestroy reads
     * it.
     */
    private lateinit var timeRunnable: Runnable
    private var dayOfWeekView: TextView? = null
    private var dateMonthView: TextView? = null
    private var batteryView: TextView? = null
    private var heartView: TextView? = null
    private var kaloView: TextView? = null
    private lateinit var batteryReceiver: BroadcastReceiver
    private var logoutBtn: Button? = null
    private lateinit var sharedPreferences: SharedPreferences
    private var accountNameView: TextView? = null
    /**
     * Only the value "vibrate" is checked; any other value, including the empty default, gets the
     * second name color.
     */
    private var TYPE: String = ""
    private var pressView: Button? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState);
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // Paired with unregister in onDestroy; without that pair the bus would keep delivering to,
        // and holding, a destroyed activity.
        EventBus.getDefault().register(this);
        val layoutParams = window.attributes;
        // 0.0f asks for the lowest brightness while this window is shown, overriding the system
        // level; with FLAG_KEEP_SCREEN_ON the screen stays on but dim.
        layoutParams.screenBrightness = 0.0f;
        window.attributes = layoutParams;
        setContentView(R.layout.activity_vibrate_kim)

        dayOfWeekView = findViewById(R.id.dayOfWeekView)
        dateMonthView = findViewById(R.id.dateMonthView)
        batteryView = findViewById(R.id.batteryView)
        heartView = findViewById(R.id.heartView)
        kaloView = findViewById(R.id.kaloView)
        accountNameView = findViewById(R.id.accountNameView)
        pressView = findViewById(R.id.pressView)

        // Both starters write to the views found above, so they must run after the findViewById
        // calls.
        watchFaceWithSeconds()
        batteryListener()

        sharedPreferences = getSharedPreferences(getString(R.string.app_name), MODE_PRIVATE);
        TYPE = sharedPreferences.getString("type", "").toString()
        val currentUserString = sharedPreferences.getString("user", "");
        val gson: Gson = Gson()
        // Gson returns null for an empty string, so when no user was saved the ?. below leaves the
        // account name text null.
        val user = gson.fromJson(currentUserString, User::class.java);
        accountNameView?.text = user?.userName;
        if (TYPE == "vibrate") {
            accountNameView?.setTextColor(Color.parseColor("#28BA0E"))
        } else {
            accountNameView?.setTextColor(Color.parseColor("#056CA3"))
        }

        // Each tap posts a new event; nothing here waits for or checks a reply.
        pressView?.setOnClickListener {
            EventBus.getDefault().post(ServiceSendToRemote("A"))

        };
    }

    private fun batteryListener() {
        batteryReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                if (intent?.action == Intent.ACTION_BATTERY_CHANGED) {
                    // This computes level*100/scale. For example, 45*100/50f gives 90.
                    val batteryLevel: Int = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                    val batteryScale: Int = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
                    // The scale becomes Float so integer division does not truncate first; toInt
                    // still truncates, e.g. level 2, scale 3 gives 66.67 and shows 66%.
                    val batteryPercentage: Int = (batteryLevel * 100 / batteryScale.toFloat()).toInt()
                    batteryView?.text = "$batteryPercentage%"
                }
            }
        }
        // ACTION_BATTERY_CHANGED is sticky, so registering delivers the last battery state at once
        // and the percentage shows without waiting for a change.
        this.registerReceiver(batteryReceiver, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
    }


    fun watchFaceWithSeconds() {
        timeRunnable = object : Runnable {
            override fun run() {
                dateMonthView?.text = SimpleDateFormat("dd/MM", Locale.getDefault()).format(Date())
                dayOfWeekView?.text = getVietnameseShortDay()
                // Re-posting this same object keeps exactly one pending callback, which
                // removeCallbacks in onDestroy cancels.
                handler.postDelayed(this, 1000)
            }
        }
        // post runs the first tick as soon as the main queue is free rather than after one second.
        handler.post(timeRunnable)
    }

    /**
     * Sunday maps to "CN" and Monday through Saturday to "TH.2" through "TH.7"; any other value
     * gives an empty string.
     */
    fun getVietnameseShortDay(): String = when (Calendar.getInstance().get(Calendar.DAY_OF_WEEK)) {
        Calendar.SUNDAY -> "CN"
        Calendar.MONDAY -> "TH.2"
        Calendar.TUESDAY -> "TH.3"
        Calendar.WEDNESDAY -> "TH.4"
        Calendar.THURSDAY -> "TH.5"
        Calendar.FRIDAY -> "TH.6"
        Calendar.SATURDAY -> "TH.7"
        else -> ""
    }

    override fun onDestroy() {
        super.onDestroy()
        // Without this the self re-posting loop keeps running and keeps a reference to the
        // destroyed activity.
        handler.removeCallbacks(timeRunnable)
        unregisterReceiver(batteryReceiver);
        EventBus.getDefault().unregister(this);

    }

    /**
     * MAIN mode delivers on the UI thread even when the event is posted from a background thread;
     * a count of 12 shows "12 Kal".
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onCountVibrate(countVibrate: CountVibrate) {
        kaloView?.text = "${countVibrate.count} Kal"
        kaloView?.setTextColor(Color.parseColor("#FFFFFF"))
    }


}

/*
 * Shows an always-on digital clock with hours, minutes, seconds and milliseconds, plus the date, a
 * weekday label and the battery percentage. onCreate inflates the layout and finds the views
 * before it starts the ticker and the battery receiver, because both write to those views. A
 * main-thread handler re-posts one runnable every 50 ms, and a receiver for battery-changed
 * broadcasts updates the percentage. onDestroy removes the pending runnable and unregisters the
 * receiver.
 */
package vn.zensarix.presentation

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.os.BatteryManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.WindowManager
import android.widget.Button
import android.widget.TextView
import androidx.activity.ComponentActivity
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import vn.zensarix.R

class ClockSoActivity : ComponentActivity() {

    /**
     * Main-looper handler, so each tick can set view text directly; onDestroy cancels through this
     * same instance.
     */
    private val handler = Handler(Looper.getMainLooper())
    private lateinit var timeRunnable: Runnable
    private lateinit var batteryReceiver: BroadcastReceiver
    private var logoutBtn: Button? = null
    private var sharedPreferences: SharedPreferences? = null

    private var miliSecondView: TextView? = null
    private var secondView: TextView? = null
    private var minuteView: TextView? = null
    private var hourView: TextView? = null
    private var dayOfWeekView: TextView? = null
    private var dateMonthView: TextView? = null
    private var batteryView: TextView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState);
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        setContentView(R.layout.activity_vibrate_so)

        miliSecondView = findViewById(R.id.miliSecondView);
        secondView = findViewById(R.id.secondView);
        minuteView = findViewById(R.id.minuteView);
        hourView = findViewById(R.id.hourView);
        dayOfWeekView = findViewById(R.id.dayOfWeekView);
        dateMonthView = findViewById(R.id.dateMonthView);
        batteryView = findViewById(R.id.batteryView);
        watchFaceWithSeconds();
        batteryListener()

    }

    private fun batteryListener() {
        batteryReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                if (intent?.action == Intent.ACTION_BATTERY_CHANGED) {
                    // This computes level*100/scale. For example, 30*100/100f gives 30.
                    val batteryLevel: Int = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                    val batteryScale: Int = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
                    // toInt truncates rather than rounds, e.g. level 7, scale 9 gives 77.78 and
                    // shows 77%.
                    val batteryPercentage: Int = (batteryLevel * 100 / batteryScale.toFloat()).toInt()
                    batteryView?.text = "$batteryPercentage%"
                }
            }
        }
        // The sticky battery broadcast is delivered at registration, so the percentage appears
        // immediately.
        this.registerReceiver(batteryReceiver, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
    }

    fun watchFaceWithSeconds() {
        timeRunnable = object : Runnable {
            override fun run() {
                // SSS zero-pads to three digits, so 7 ms shows "007"; at a 50 ms interval only
                // about twenty values a second are displayed.
                miliSecondView?.text = SimpleDateFormat("SSS", Locale.getDefault()).format(Date());
                secondView?.text = SimpleDateFormat("ss", Locale.getDefault()).format(Date());
                minuteView?.text = SimpleDateFormat("mm", Locale.getDefault()).format(Date());
                // HH is the 0–23 hour, so 3 PM shows "15".
                hourView?.text = SimpleDateFormat("HH", Locale.getDefault()).format(Date());
                dateMonthView?.text = SimpleDateFormat("dd/MM", Locale.getDefault()).format(Date());
                dayOfWeekView?.text = getVietnameseShortDay()
                // The delay counts from the end of this run, and re-posting the same object keeps
                // a single pending callback.
                handler.postDelayed(this, 50)
            }
        };
        handler.post(timeRunnable);
    }

    /**
     * Sunday gives "CN", Monday through Saturday give "TH.2" to "TH.7", and anything else gives an
     * empty string.
     */
    fun getVietnameseShortDay(): String {
        return when (Calendar.getInstance().get(Calendar.DAY_OF_WEEK)) {
            Calendar.SUNDAY -> "CN"
            Calendar.MONDAY -> "TH.2"
            Calendar.TUESDAY -> "TH.3"
            Calendar.WEDNESDAY -> "TH.4"
            Calendar.THURSDAY -> "TH.5"
            Calendar.FRIDAY -> "TH.6"
            Calendar.SATURDAY -> "TH.7"
            else -> ""
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops the 50 ms loop, which would otherwise keep re-posting itself after the activity is
        // gone.
        handler.removeCallbacks(timeRunnable)
        unregisterReceiver(batteryReceiver);

    }


}

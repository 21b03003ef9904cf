/*
 * Robolectric tests of the two watch faces. Before each test, a sticky battery broadcast gives
 * both faces the same battery values. The tests then read the views each face fills from the date,
 * the stored session and EventBus events. They also record what a press on ClockKimActivity posts.
 */
package vn.zensarix.presentation

import android.content.Intent
import android.graphics.Color
import android.os.BatteryManager
import android.widget.Button
import android.widget.TextView
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.greenrobot.eventbus.EventBus
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import vn.zensarix.R
import vn.zensarix.presentation.TestSupport.launch
import vn.zensarix.presentation.objects.CountVibrate
import vn.zensarix.presentation.objects.ServiceSendToRemote

/** The watch faces, ClockKimActivity and ClockSoActivity. */
@RunWith(RobolectricTestRunner::class)
class WatchFaceTest {
    /**
     * The seven weekday labels; the test checks membership so the day it runs on does not matter.
     */
    private val weekdays = setOf("CN", "TH.2", "TH.3", "TH.4", "TH.5", "TH.6", "TH.7")

    @Before
    fun setUp() {
        // A level of 45 on a scale of 50 is shown as 90%.
        TestSupport.context.sendStickyBroadcast(
            Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 45).putExtra(BatteryManager.EXTRA_SCALE, 50)
        )
    }

    @After
    fun tearDown() = TestSupport.destroyStarted()

    private fun ClockKimActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun clockKimShowsDateBatteryAccountAndCountAndItsPressGoesToTheRemote() {
        TestSupport.storeSession("kim", type = "vibrate")
        val recorder = EventRecorder().start()
        try {
            val activity = launch(ClockKimActivity::class.java)
            // The expected date is formatted with the same pattern and default locale at the time
            // the test runs.
            assertEquals(SimpleDateFormat("dd/MM", Locale.getDefault()).format(Date()), activity.text(R.id.dateMonthView))
            assertTrue(activity.text(R.id.dayOfWeekView) in weekdays)
            assertEquals("90%", activity.text(R.id.batteryView))
            assertEquals("kim", activity.text(R.id.accountNameView))
            // The type vibrate shows the account name in green, #28BA0E. Any other type shows it
            // in blue, as the next test checks.
            assertEquals(Color.parseColor("#28BA0E"), activity.findViewById<TextView>(R.id.accountNameView).currentTextColor)

            EventBus.getDefault().post(CountVibrate(3))
            // The count is checked right after posting, with no await, so the view is updated
            // during post itself.
            assertEquals("3 Kal", activity.text(R.id.kaloView))

            activity.findViewById<Button>(R.id.pressView).performClick()
            // One press posts exactly one request to the remote, with key A.
            assertEquals(listOf("A"), recorder.all<ServiceSendToRemote>().map { it.key })
        } finally {
            // Stopped in finally, so a failed assertion still unregisters the recorder from the
            // default EventBus.
            recorder.stop()
        }
    }

    @Test
    fun clockKimShowsTheNameInBlueForAnyOtherType() {
        TestSupport.storeSession("kim", type = "no_vibrate")
        val activity = launch(ClockKimActivity::class.java)
        assertEquals(Color.parseColor("#056CA3"), activity.findViewById<TextView>(R.id.accountNameView).currentTextColor)
    }

    @Test
    fun clockSoShowsTimeDateAndBattery() {
        val activity = launch(ClockSoActivity::class.java)
        fun text(id: Int) = activity.findViewById<TextView>(id).text.toString()
        assertEquals(SimpleDateFormat("HH", Locale.getDefault()).format(Date()), text(R.id.hourView))
        // Minutes and seconds must be two digits from 00 to 59, and milliseconds three digits,
        // whatever time the test runs.
        assertTrue(text(R.id.minuteView).matches(Regex("[0-5]\\d")))
        assertTrue(text(R.id.secondView).matches(Regex("[0-5]\\d")))
        assertTrue(text(R.id.miliSecondView).matches(Regex("\\d{3}")))
        assertEquals(SimpleDateFormat("dd/MM", Locale.getDefault()).format(Date()), text(R.id.dateMonthView))
        assertTrue(text(R.id.dayOfWeekView) in weekdays)
        assertEquals("90%", text(R.id.batteryView))
    }
}

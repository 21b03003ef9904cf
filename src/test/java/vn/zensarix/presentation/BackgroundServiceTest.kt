/*
 * Tests BackgroundService against a socket server whose URL comes from the zensarix.baseUrl system
 * property. A second socket client, peer, emits to the server and records what it hears. The watch
 * face, the simulated remote's GATT and the shadow vibrator show what reached the watch. Tests
 * that point the property at an unreachable port check that presses and signals still work
 * locally. tearDown closes the peer, destroys what was started, and restores the URL.
 */
package vn.zensarix.presentation

import android.content.Context
import android.os.Vibrator
import android.widget.Button
import android.widget.TextView
import io.socket.client.IO
import io.socket.client.Socket
import java.util.Collections
import org.greenrobot.eventbus.EventBus
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import vn.zensarix.R
import vn.zensarix.presentation.TestSupport.await
import vn.zensarix.presentation.TestSupport.launch
import vn.zensarix.presentation.ble.BLEConnectService
import vn.zensarix.presentation.ble.BLEConnectServiceTest.Companion.connectRemote
import vn.zensarix.presentation.ble.BLEConnectServiceTest.Companion.written
import vn.zensarix.presentation.objects.BluetoothEvent

/** BackgroundService with the server stand-in (stubs/server.js), the remote and the watch face. */
@RunWith(RobolectricTestRunner::class)
class BackgroundServiceTest {
    private val address = "00:11:22:33:AA:CC"
    /**
     * Read when the class is instantiated. The property must be set then, because a null cannot be
     * assigned to this non-null String.
     */
    private val baseUrl: String = System.getProperty("zensarix.baseUrl")
    private var peer: Socket? = null

    @Before
    fun setUp() = TestSupport.storeSession("kim", type = "vibrate")

    @After
    fun tearDown() {
        peer?.close()
        TestSupport.destroyStarted()
        System.setProperty("zensarix.baseUrl", baseUrl)
    }

    private fun vibrator() = shadowOf(TestSupport.context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator)

    private fun startConnected(): BackgroundService {
        val service = TestSupport.startService(BackgroundService::class.java)
        // Reads the service's private socket field by reflection, so renaming that field breaks
        // this helper.
        val socket = BackgroundService::class.java.getDeclaredField("socket").apply { isAccessible = true }
        // await keeps running the main looper while the socket connects on its own threads.
        await("the service's socket") { (socket.get(service) as Socket?)?.connected() == true }
        return service
    }

    /** Another client of the server, which hears what the server sends to [events]. */
    private fun peer(vararg events: String): MutableList<String> {
        // Synchronized because socket callbacks append from their own threads while the test
        // thread reads.
        val heard = Collections.synchronizedList(ArrayList<String>())
        val socket = IO.socket(baseUrl, IO.Options().apply { transports = arrayOf("websocket") })
        // Each entry is the event name, a space, then the first argument as text.
        events.forEach { event -> socket.on(event) { heard.add("$event ${it[0]}") } }
        peer = socket.connect()
        // Waits for the connection, so nothing the test sends next can be missed.
        await("the peer's socket") { socket.connected() }
        return heard
    }

    private fun ClockKimActivity.kal() = findViewById<TextView>(R.id.kaloView).text.toString()

    @Test
    fun aPatternSentToTheUserVibratesTheWatch() {
        startConnected()
        // Listens to no events; the peer is used only to emit.
        peer()
        peer!!.emit("vibrate", JSONObject().put("userName", "kim").put("vibrate", "short_long"))
        // The pattern short_long arrives as a 50 ms vibration followed by a 210 ms one, awaited in
        // that order.
        await("the short pulse") { vibrator().milliseconds == 50L }
        await("the long pulse") { vibrator().milliseconds == 210L }
    }

    @Test
    fun remoteSignalsAndPressesGoThroughTheServerAndBack() {
        // The remote service is started and the remote connected before the watch face and
        // BackgroundService, so a press can be written to the remote's GATT.
        TestSupport.startService(BLEConnectService::class.java)
        val gatt = connectRemote(address)
        val face = launch(ClockKimActivity::class.java)
        startConnected()
        val heard = peer("kim-bluetooth-vibrate", "kim-bluetooth-open-device")

        // The remote's "15" goes to the server as "start" and comes back as a count
        EventBus.getDefault().post(BluetoothEvent("15"))
        await("the count") { face.kal() == "1 Kal" }
        EventBus.getDefault().post(BluetoothEvent("14"))
        // Waiting for two entries makes sure both the start and the end signal arrived before
        // their order is compared.
        await("the end signal") { heard.size == 2 }
        assertEquals(listOf("kim-bluetooth-vibrate {\"vibrate\":\"start\"}", "kim-bluetooth-vibrate {\"vibrate\":\"end\"}"), heard.toList())

        // The watch face's press goes to the server, back to this user, and on to the remote
        face.findViewById<Button>(R.id.pressView).performClick()
        await("the key on the remote") { written(gatt) == "A" }
        assertEquals("kim-bluetooth-open-device {\"key-open-device\":\"A\"}", heard.last())
        await("the count reset") { face.kal() == "0 Kal" }
    }

    @Test
    fun withoutAServerPressesAndSignalsStayOnTheWatch() {
        // Port 1 on loopback refuses connections, so the service never reaches a server. tearDown
        // restores the URL.
        System.setProperty("zensarix.baseUrl", "http://127.0.0.1:1")
        TestSupport.startService(BLEConnectService::class.java)
        val gatt = connectRemote(address)
        val face = launch(ClockKimActivity::class.java)
        // The test does not wait for a connection here, because none will come.
        TestSupport.startService(BackgroundService::class.java)

        face.findViewById<Button>(R.id.pressView).performClick()
        // Checked without await: with no server, the press is written to the remote at once.
        assertEquals("A", written(gatt))

        // A notification 0x15 from the remote counts and vibrates here, and the count falls back after 10 s
        val rx = gatt.services.single().characteristics.first()
        rx.value = byteArrayOf(0x15)
        shadowOf(gatt).gattCallback.onCharacteristicChanged(gatt, rx)
        assertEquals("1 Kal", face.kal())
        assertEquals(100L, vibrator().milliseconds)
        // The 13 s timeout leaves room above the 10 s fall-back.
        await("the count to fall back", 13000) { face.kal() == "0 Kal" }
    }

    @Test
    fun withoutAStoredUserTheWatchFaceAndServiceStartAndPressesStayOnTheWatch() {
        // Only the user is removed; the token, app type and type stay stored.
        TestSupport.prefs().edit().remove("user").commit()
        TestSupport.startService(BLEConnectService::class.java)
        val gatt = connectRemote(address)
        val face = launch(ClockKimActivity::class.java)
        TestSupport.startService(BackgroundService::class.java)
        assertEquals("", face.findViewById<TextView>(R.id.accountNameView).text.toString())

        face.findViewById<Button>(R.id.pressView).performClick()
        assertEquals("A", written(gatt))
    }
}

package vn.zensarix.presentation

import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.RadioButton
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import vn.zensarix.R
import vn.zensarix.presentation.TestSupport.await
import vn.zensarix.presentation.TestSupport.prefs

/** Login and the saved session, against the server stand-in (stubs/server.js). */
@RunWith(RobolectricTestRunner::class)
class LoginActivityTest {
    @Before
    fun setUp() = TestSupport.setDeviceId()

    @After
    fun tearDown() = TestSupport.destroyStarted()

    /**
     * Returns right after the click without waiting for the server's answer. Checking the radio
     * button selects the RUNG app type.
     */
    private fun logIn(username: String, password: String, rung: Boolean): LoginActivity {
        val activity = TestSupport.launch(LoginActivity::class.java)
        activity.findViewById<EditText>(R.id.edtUsername).setText(username)
        activity.findViewById<EditText>(R.id.edtPassword).setText(password)
        if (rung) activity.findViewById<RadioButton>(R.id.appRungRadioButton).isChecked = true
        activity.findViewById<Button>(R.id.btnLogin).performClick()
        return activity
    }

    @Test
    fun rightPasswordWithRungStoresTheSessionAndOpensRungActivity() {
        val activity = logIn("kim", "kim123", rung = true)
        // The answer arrives on another thread, so await runs the main looper until the screen
        // finishes.
        await("the app to open") { activity.isFinishing }
        assertEquals(RungActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
        // The user is stored as JSON text that holds the user name.
        assertTrue(prefs().getString("user", "")!!.contains("\"userName\":\"kim\""))
        assertTrue(prefs().getString("token", "")!!.isNotEmpty())
        assertEquals("RUNG", prefs().getString("appType", ""))
    }

    @Test
    fun wrongPasswordOrEmptyUsernameShowsTheServerMessageAndEnablesTheButton() {
        for ((username, message) in listOf("kim" to "Sai tài khoản hoặc mật khẩu", "" to "Vui lòng nhập tài khoản và mật khẩu")) {
            val activity = logIn(username, "wrong", rung = false)
            val button = activity.findViewById<Button>(R.id.btnLogin)
            // The click disables the button at once; it is enabled again only when the answer
            // comes back, which is what the await waits for.
            assertFalse(button.isEnabled)
            await("the answer to '$username'") { button.isEnabled }
            assertEquals(message, ShadowToast.getTextOfLatestToast())
            assertFalse(activity.isFinishing)
        }
    }

    @Test
    fun networkFailureShowsAToastAndStillOpensASavedSession() {
        // An unreachable port, so the login call fails at the network level. The finally block
        // restores the URL.
        System.setProperty("zensarix.baseUrl", "http://127.0.0.1:1")
        try {
            val button = logIn("kim", "kim123", rung = false).findViewById<Button>(R.id.btnLogin)
            await("the failure") { button.isEnabled }
            assertTrue(ShadowToast.getTextOfLatestToast().isNotEmpty())

            // A saved session that can't be checked opens the app all the same
            TestSupport.storeSession("kim", appType = "RUNG")
            val saved = TestSupport.launch(LoginActivity::class.java)
            await("the check") { saved.isFinishing }
            assertEquals("Không thể kiểm tra tài khoản", ShadowToast.getTextOfLatestToast())
            assertEquals(RungActivity::class.java.name, shadowOf(saved).nextStartedActivity.component?.className)

            // So does a check that gets an HTTP error status, on both login screens
            System.setProperty("zensarix.baseUrl", "$BASE_URL/missing/")
            for (screen in listOf(LoginActivity::class.java, Login::class.java)) {
                val checked = TestSupport.launch(screen)
                await("the check") { checked.isFinishing }
                assertEquals("Không thể kiểm tra tài khoản", ShadowToast.getTextOfLatestToast())
            }
        } finally {
            System.setProperty("zensarix.baseUrl", BASE_URL)
        }
    }

    @Test
    fun savedSessionIsCheckedAndOpensTheStoredAppTypeUnlessTheServerRejectsIt() {
        // A token that the server issued, with app type RUNG
        val first = logIn("kim", "kim123", rung = true)
        await("the login") { first.isFinishing }
        val again = TestSupport.launch(LoginActivity::class.java)
        await("the check") { again.isFinishing }
        assertEquals(RungActivity::class.java.name, shadowOf(again).nextStartedActivity.component?.className)

        // A token that the server doesn't know: its message, the session is dropped and the form shown
        TestSupport.storeSession("kim", token = "unknown", appType = "DEM_RUNG")
        val unknown = TestSupport.launch(LoginActivity::class.java)
        await("the check") { ShadowToast.getTextOfLatestToast() == "Phiên đăng nhập không hợp lệ" }
        assertEquals(View.GONE, unknown.findViewById<View>(R.id.loading).visibility)
        assertFalse(unknown.isFinishing)
        // The concatenation is empty only if both the user and the token are empty or absent.
        assertEquals("", prefs().getString("user", "") + prefs().getString("token", ""))
    }

    @Test
    fun withoutASessionTheFormIsShown() {
        val activity = TestSupport.launch(LoginActivity::class.java)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.loading).visibility)
        assertFalse(activity.isFinishing)
    }

    companion object {
        /**
         * Read once when the class loads, so the URL can be restored after tests that change the
         * property.
         */
        val BASE_URL: String = System.getProperty("zensarix.baseUrl")
    }
}

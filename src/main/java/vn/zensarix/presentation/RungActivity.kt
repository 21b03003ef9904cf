/*
 * Screen for the RUNG app type: it starts BackgroundService as soon as it is created and offers
 * only a logout button.
 */
package vn.zensarix.presentation

import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.view.View
import android.widget.Button
import androidx.activity.ComponentActivity
import vn.zensarix.R

class RungActivity : ComponentActivity() {
    private var logoutBtn: Button? = null
    private lateinit var sharedPreferences: SharedPreferences
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_rung)
        logoutBtn = findViewById(R.id.btnLogout)
        sharedPreferences = getSharedPreferences(getString(R.string.app_name), MODE_PRIVATE)

        startService(Intent(this, BackgroundService::class.java))

        // Logout stops the service first, then blanks user and token, which
        // LoginActivity.checkLogin treats as no saved session, and resets appType to DEM_RUNG;
        // unlike MainActivity it leaves type untouched.
        logoutBtn?.setOnClickListener { view: View? ->
            stopService(Intent(this, BackgroundService::class.java))
            val editor = sharedPreferences.edit()
            editor.putString("user", "")
            editor.putString("token", "")
            editor.putString("appType", "DEM_RUNG")
            editor.apply()
            startActivity(Intent(this, LoginActivity::class.java))
            finish()
        }
    }
}

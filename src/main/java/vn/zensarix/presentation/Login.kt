/*
 * Drives sign-in: on start it looks for a saved user and token, and either shows the login form or
 * asks the server to check the token before moving on. The activity is itself the Retrofit
 * callback for the login request, while the token check uses its own anonymous callback; both can
 * end in openApp, which starts MainActivity and finishes this screen. Shared preferences hold the
 * user as JSON plus the token; they are written only after a login that returns both, and cleared
 * when the server rejects the token.
 */
package vn.zensarix.presentation

import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.Toast
import androidx.activity.ComponentActivity
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import retrofit2.Call
import retrofit2.Callback
import retrofit2.HttpException
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import vn.zensarix.R
import vn.zensarix.presentation.api.BaseResponse
import vn.zensarix.presentation.api.ResponseDataUser
import vn.zensarix.presentation.api.UserAPI

class Login : ComponentActivity(), Callback<BaseResponse<ResponseDataUser>> {
    private var btnLogin: Button? = null
    private var edtUsername: EditText? = null
    private var edtPassword: EditText? = null
    private var loading: View? = null
    private lateinit var sharedPreferences: SharedPreferences

    /**
     * Built once per activity; serializeNulls makes Gson write null fields as JSON nulls instead
     * of leaving them out.
     */
    private val retrofit = Retrofit.Builder().baseUrl(Utils.BASE_URL)
        .addConverterFactory(GsonConverterFactory.create(GsonBuilder().serializeNulls().create())).build()

    /**
     * Sent unchanged with both the login and the token-check requests.
     */
    private val sessionType = "XEM"
    /**
     * Empty until onCreate reads the Android ID, so requests must only be built after onCreate.
     */
    private var deviceId = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_login)

        sharedPreferences = getSharedPreferences(getString(R.string.app_name), MODE_PRIVATE)

        edtUsername = findViewById(R.id.edtUsername)
        edtPassword = findViewById(R.id.edtPassword)
        btnLogin = findViewById(R.id.btnLogin)
        loading = findViewById(R.id.loading)

        deviceId = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID)

        btnLogin?.setOnClickListener {
            // Disabled to stop a second request while one is pending; onResponse and onFailure
            // re-enable it on every path that stays on this screen.
            btnLogin?.isEnabled = false

            val username = edtUsername?.text.toString()
            val password = edtPassword?.text.toString()

            val service = retrofit.create(UserAPI::class.java)

            Log.w("devdebug", "packageName=" + packageName + ";" + "deviceId=" + deviceId)

            val call = service.login(
                username,
                password,
                packageName,
                deviceId,
                Utils.getDeviceName(),
                Utils.buildNumber,
                sessionType
            )

            call.enqueue(this)
        }

        // While the stored token is being checked the loading view stays visible; it is hidden
        // only when the form is needed.
        checkLogin()
    }

    override fun onResponse(call: Call<BaseResponse<ResponseDataUser>>, response: Response<BaseResponse<ResponseDataUser>>) {
        val resp = response.body()

        // A null body, such as from a non-2xx reply, skips this branch; its token and user are
        // then null, so the else path shows the invalid-data toast.
        if (resp?.error == true) {
            if (resp.message != "") {
                Toast.makeText(this, resp.message, Toast.LENGTH_SHORT).show()
            }
            btnLogin?.isEnabled = true
        } else {
            val token = resp?.data?.token
            val user = resp?.data?.user

            if (token != null && user != null) {
                val editor = sharedPreferences.edit()
                // Stored as JSON so checkLogin finds a non-empty "user" on the next launch.
                editor.putString("user", Gson().toJson(user))
                editor.putString("token", token)
                editor.apply()

                openApp()
            } else {
                btnLogin?.isEnabled = true
                Toast.makeText(this, "Dữ liệu đăng nhập không hợp lệ", Toast.LENGTH_SHORT)
                    .show()
            }
        }
    }

    override fun onFailure(call: Call<BaseResponse<ResponseDataUser>>, t: Throwable) {
        btnLogin?.isEnabled = true

        Toast.makeText(this, t.localizedMessage, Toast.LENGTH_SHORT).show()

    }

    private fun openApp() {
        val intent = Intent(this, MainActivity::class.java)
        this.startActivity(intent)
        finish()
    }

    // With a stored session the token is checked and the app opened; otherwise, or when the server rejects the token, the login form is shown
    private fun checkLogin() {
        val user = sharedPreferences.getString("user", "")
        val token = sharedPreferences.getString("token", "")

        if (user == "" || token == "") {
            Log.w("devdebug", "vao 1")
            loading?.visibility = View.GONE

            return
        }

        val service = retrofit.create(UserAPI::class.java)
        val cb = object : Callback<BaseResponse<ResponseDataUser>> {
            override fun onResponse(
                call: Call<BaseResponse<ResponseDataUser>>,
                response: Response<BaseResponse<ResponseDataUser>>
            ) {
                // A missing body is routed to this callback's onFailure through an HttpException,
                // so it is handled like a network failure.
                if (response.body() == null) return onFailure(call, HttpException(response))
                if (response.body()!!.error == true) {
                    Log.w("devdebug", "vao 3")
                    Toast.makeText(this@Login, response.body()!!.message, Toast.LENGTH_SHORT)
                        .show()
                    // Both keys are removed so the next launch goes straight to the form; hiding
                    // the loading view reveals it now.
                    sharedPreferences.edit().remove("user").remove("token").apply()
                    loading?.visibility = View.GONE
                } else if (response.body()!!.data!!.token == null || response.body()!!.data!!.token == "") {
                    Log.w("devdebug", "vao 5")
                    Toast.makeText(this@Login, "API không hỗ trợ", Toast.LENGTH_SHORT)
                        .show()
                    this@Login.openApp()
                } else {
                    Log.w("devdebug", "vao 4")
                    this@Login.openApp()
                }
            }

            // Failure to reach the server keeps the stored session and opens the app rather than
            // forcing a new login.
            override fun onFailure(call: Call<BaseResponse<ResponseDataUser>>, t: Throwable) {
                Log.w("devdebug", "vao 6")
                Toast.makeText(this@Login, "Không thể kiểm tra tài khoản", Toast.LENGTH_SHORT).show()
                this@Login.openApp()
            }
        }

        val call = service.checkToken(
            token,
            packageName,
            deviceId,
            Utils.getDeviceName(),
            Utils.buildNumber,
            sessionType
        )

        Log.w("devdebug", "vao 2")
        call.enqueue(cb)
    }
}

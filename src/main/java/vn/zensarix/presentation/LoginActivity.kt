/*
 * Signs a user in and sends them to one of two screens according to the app type. onCreate wires
 * the views, reads the device ID and then calls checkLogin, which revalidates a stored session
 * with checkToken. Otherwise a button click sends login, with the activity itself as the Retrofit
 * callback. On success the user JSON, token and appType are stored in the app-named
 * SharedPreferences before openApp starts RungActivity or MainActivity. appType is shared state:
 * the radio choice or the stored value sets it, a successful login saves it, and openApp reads it.
 */
package vn.zensarix.presentation

import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.provider.Settings
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.RadioButton
import android.widget.RadioGroup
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
import vn.zensarix.presentation.objects.User

/**
 * Acts as the callback only for the login call; checkLogin passes its own anonymous callback to
 * checkToken, so this onResponse never handles a token check.
 */
class LoginActivity : ComponentActivity(), Callback<BaseResponse<ResponseDataUser>> {
    private var edtUsername: EditText? = null
    private var edtPassword: EditText? = null
    private var appTypeRadio: RadioGroup? = null
    private var appRungRadioButton: RadioButton? = null
    private var appDemRungRadioButton: RadioButton? = null
    private var btnLogin: Button? = null
    private var loading: View? = null

    private lateinit var sharedPreferences: SharedPreferences
    /**
     * Built when the activity instance is constructed, so Utils.BASE_URL and its system property
     * are read once per instance.
     */
    private val retrofit = Retrofit.Builder()
        .baseUrl(Utils.BASE_URL)
        .addConverterFactory(
            GsonConverterFactory.create(
                GsonBuilder()
                    .serializeNulls()
                    .create()
            )
        )
        .build()

    private val sessionType = "XEM"
    /**
     * Starts as DEM_RUNG and is overwritten from preferences by checkLogin and by each login
     * click; a missing stored value also falls back to DEM_RUNG, which sends openApp to
     * MainActivity.
     */
    private var appType = "DEM_RUNG"
    /**
     * Filled in onCreate before checkLogin runs, so both the token check and later logins send the
     * ANDROID_ID.
     */
    private var deviceId = ""


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)

        sharedPreferences = getSharedPreferences(getString(R.string.app_name), MODE_PRIVATE)

        edtUsername = findViewById(R.id.edtUsername)
        edtPassword = findViewById(R.id.edtPassword)
        appTypeRadio = findViewById(R.id.appType)
        appRungRadioButton = findViewById(R.id.appRungRadioButton)
        appDemRungRadioButton = findViewById(R.id.appDemRungRadioButton)
        btnLogin = findViewById(R.id.btnLogin)
        loading = findViewById(R.id.loading)

        deviceId = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID)

        // The button stays disabled from the click until onResponse or onFailure re-enables it, so
        // a second tap cannot send another request while one is pending; a successful login
        // finishes the activity instead.
        btnLogin?.setOnClickListener { view: View? ->
            btnLogin?.isEnabled = false
            val username = edtUsername?.text.toString()
            val password = edtPassword?.text.toString()

            val selectedId = appTypeRadio?.checkedRadioButtonId
            val appRungTypeId = appRungRadioButton?.id
            // Only a checked RUNG button gives RUNG; any other choice, including no selection
            // (checkedRadioButtonId is -1), gives DEM_RUNG.
            appType = if (selectedId == appRungTypeId) "RUNG" else "DEM_RUNG"

            val userAPI = retrofit.create(UserAPI::class.java)

            val call = userAPI.login(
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
        checkLogin()
    }

    override fun onResponse(
        call: Call<BaseResponse<ResponseDataUser>>,
        response: Response<BaseResponse<ResponseDataUser>>
    ) {
        val res = response.body()
        // A missing body, for example on a non-2xx reply, leaves res null, so this test fails and
        // the else branch shows the invalid-data toast and re-enables the button.
        if (res?.error == true) {
            if (res.message != "") {
                Toast.makeText(this, res.message, Toast.LENGTH_SHORT).show()
            }
            btnLogin?.isEnabled = true
        } else {
            val token = res?.data?.token
            val user = res?.data?.user

            if (token != null && user != null) {
                // appType is saved with the session so checkLogin routes to the same screen next
                // time; apply writes to disk asynchronously but updates the in-memory values at
                // once.
                val editor = sharedPreferences.edit()
                editor.putString("user", Gson().toJson(user))
                editor.putString("token", token)
                editor.putString("appType", appType)
                editor.apply()
                openApp()
            } else {
                btnLogin?.isEnabled = true
                Toast.makeText(this, "Dữ liệu đăng nhập không hợp lệ", Toast.LENGTH_SHORT).show()
            }
        }
    }

    override fun onFailure(call: Call<BaseResponse<ResponseDataUser>>, t: Throwable) {
        btnLogin?.isEnabled = true
        Toast.makeText(this, t.localizedMessage, Toast.LENGTH_SHORT).show()
    }

    private fun openApp() {
        if (appType == "RUNG") {
            startActivity(Intent(this, RungActivity::class.java))
        } else {
            startActivity(Intent(this, MainActivity::class.java))
        }
        // finish removes the login screen from the back stack, so Back does not return to it.
        finish()
    }

    // With a saved session the token is checked and the app is opened unless the server rejects the token
    private fun checkLogin() {
        // A missing key reads as the default "", the same value logout writes, so both count as no
        // session.
        val user = sharedPreferences.getString("user", "")
        val token = sharedPreferences.getString("token", "")
        appType = sharedPreferences.getString("appType", "DEM_RUNG").toString()
        if (user != "" && token != "") {
            val call = retrofit.create(UserAPI::class.java).checkToken(
                token,
                packageName,
                deviceId,
                Utils.getDeviceName(),
                Utils.buildNumber,
                sessionType
            )
            call.enqueue(object : Callback<BaseResponse<ResponseDataUser>> {
                override fun onResponse(
                    call: Call<BaseResponse<ResponseDataUser>>,
                    response: Response<BaseResponse<ResponseDataUser>>
                ) {
                    // A null body is handed to onFailure below, so a non-2xx reply is handled like
                    // an unreachable server.
                    val res = response.body() ?: return onFailure(call, HttpException(response))
                    if (res.error == true) {
                        Toast.makeText(this@LoginActivity, res.message, Toast.LENGTH_SHORT).show();
                        // Only user and token are removed, so appType survives; loading is hidden
                        // so the login form can be used.
                        sharedPreferences.edit().remove("user").remove("token").apply()
                        loading?.visibility = View.GONE
                    } else {
                        // Both branches open the app; a null or empty token only adds a toast
                        // first.
                        if (res.data!!.token != null && res.data!!.token != "") {
                            openApp()

                        } else
                        {
                            Toast.makeText(
                                this@LoginActivity,
                                "API không hỗ trợ",
                                Toast.LENGTH_SHORT
                            ).show()
                            openApp()
                        }
                    }
                }

                // When the check cannot complete, the stored session is still used and the app
                // opens.
                override fun onFailure(call: Call<BaseResponse<ResponseDataUser>>, t: Throwable) {
                    Toast.makeText(this@LoginActivity, "Không thể kiểm tra tài khoản", Toast.LENGTH_SHORT).show()
                    openApp()
                }
            })
        } else {
            // With no saved session, loading is hidden and the screen waits for a login click.
            loading?.visibility = View.GONE
        }
    }
}

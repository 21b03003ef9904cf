/*
 * Holds one optional Settings object, which Gson fills from the JSON key "setting".
 */
package vn.zensarix.presentation.api

import com.google.gson.annotations.SerializedName

import vn.zensarix.presentation.objects.Settings

class ResponseDataSetting {

    @SerializedName("setting")
    var setting: Settings? = null
}

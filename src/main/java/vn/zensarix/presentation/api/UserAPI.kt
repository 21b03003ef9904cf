/*
 * Retrofit calls for the two form-encoded POSTs: a password login and a check of a saved token.
 * Both send the same device and session fields and expect a BaseResponse wrapping
 * ResponseDataUser.
 */
package vn.zensarix.presentation.api

import retrofit2.Call
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST

interface UserAPI {
    @FormUrlEncoded
    @POST("api/user/login")
    fun login(
        @Field("username") username: String,
        @Field("password") password: String,
        @Field("packageName") packageName: String,
        @Field("deviceId") deviceId: String,
        @Field("deviceName") deviceName: String,
        @Field("buildNumber") buildNumber: String,
        @Field("sessionType") sessionType: String
    ): Call<BaseResponse<ResponseDataUser>>

    @FormUrlEncoded
    @POST("api/user/check-token")
    fun checkToken(
        @Field("token") token: String?,
        @Field("packageName") packageName: String,
        @Field("deviceId") deviceId: String,
        @Field("deviceName") deviceName: String,
        @Field("buildNumber") buildNumber: String,
        @Field("sessionType") sessionType: String
    ): Call<BaseResponse<ResponseDataUser>>
}

/*
 * Lazily builds, on first use, the OkHttp client and the ApiService that the app's calls go
 * through. Each request gets the saved token as its "token" header, read afresh for each request,
 * and a 401 reply can post a TokenEvent on the default EventBus.
 */
package com.rennovo.xyyd.api

import com.rennovo.xyyd.bean.TokenEvent
import com.rennovo.xyyd.constants.Config
import com.rennovo.xyyd.constants.UserPreference
import okhttp3.OkHttpClient
import org.greenrobot.eventbus.EventBus
import org.json.JSONObject
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.scalars.ScalarsConverterFactory
import java.util.concurrent.TimeUnit

object RetrofitManager {

    /**
     * The server answers 401 when the token is no longer valid; one TokenEvent goes out until the
     * app has gone back to the login screen and calls setFirstShowTokenError(true).
     */
    private var firstShowTokenError = true

    fun setFirstShowTokenError(show: Boolean) {
        firstShowTokenError = show
    }

    private val client: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .addInterceptor { chain ->
                val request = chain.request().newBuilder()
                    .header("token", UserPreference.getString(UserPreference.TOKEN, "")!!)
                    .build()
                val response = chain.proceed(request)
                // The 401 response is still returned, so the caller's Observable fails with an
                // HttpException as well.
                if (response.code() == 401 && firstShowTokenError) {
                    firstShowTokenError = false
                    // peekBody copies at most 4096 bytes without consuming the body, leaving it
                    // whole for Retrofit; optString gives "" when msg is absent.
                    val msg = JSONObject(response.peekBody(4096).string()).optString("msg")
                    EventBus.getDefault().post(TokenEvent(msg))
                }
                response
            }
            .build()
    }

    val service: ApiService by lazy {
        Retrofit.Builder()
            .baseUrl(Config.BASE_URL)
            .client(client)
            .addConverterFactory(ScalarsConverterFactory.create())
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            .build()
            .create(ApiService::class.java)
    }
}

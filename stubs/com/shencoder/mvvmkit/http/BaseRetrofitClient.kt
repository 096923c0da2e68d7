// Stand-in for mvvmkit's BaseRetrofitClient (com.shencoder.mvvmkit): builds a Retrofit service on OkHttp, letting the subclass add to both builders.
package com.shencoder.mvvmkit.http

import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import retrofit2.Retrofit

abstract class BaseRetrofitClient {

    protected abstract fun generateOkHttpBuilder(builder: OkHttpClient.Builder): OkHttpClient.Builder

    protected abstract fun generateRetrofitBuilder(builder: Retrofit.Builder): Retrofit.Builder

    fun <S> getApiService(serviceClass: Class<S>, baseUrl: String): S {
        val client = generateOkHttpBuilder(
            OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(15, TimeUnit.SECONDS)
                .writeTimeout(15, TimeUnit.SECONDS)
        ).build()
        val builder = Retrofit.Builder().baseUrl(baseUrl).client(client)
        return generateRetrofitBuilder(builder).build().create(serviceClass)
    }
}

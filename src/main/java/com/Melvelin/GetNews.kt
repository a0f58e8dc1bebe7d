/*
 * Retrofit interface fetching the news list by GET; the companion builds a Gson-backed client
 * against baseUrl on every call.
 */
package com.Melvelin

import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.GET

interface GetNews {

    @GET("getNews.php")
    fun getNews(): Call<List<News>>

    companion object {

        fun getNews(): GetNews {
            return Retrofit.Builder()
                    .baseUrl(baseUrl)
                    .addConverterFactory(GsonConverterFactory.create())
                    .build().create(GetNews::class.java)
        }

    }
}

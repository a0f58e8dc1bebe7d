/*
 * Fetches raw bytes from a URL given per call. With no converter factory the result stays a plain
 * ResponseBody, and relative URLs resolve against an Images path one level above baseUrl's last
 * segment.
 */
package com.Melvelin

import okhttp3.ResponseBody

import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.http.GET
import retrofit2.http.Url

interface ImageDownloadAPI {
    @GET
    fun getImg(@Url url: String):Call<ResponseBody>

    companion object{
        fun getImg():ImageDownloadAPI{
            return Retrofit.Builder()
                .baseUrl(baseUrl + "../Images/")
                .build().create(ImageDownloadAPI::class.java)
        }
    }
}

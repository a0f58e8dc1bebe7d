/*
 * Retrofit interface that posts a name as form field "name" and parses a list of Team; the
 * companion builds a new Gson-backed client against baseUrl per call.
 */
package com.Melvelin

import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST

interface GetTeam {

    @POST("getTeam.php")
    @FormUrlEncoded
    fun getTeam(@Field("name") name: String): Call<List<Team>>

    companion object {

        fun getTeam(): GetTeam {
            return Retrofit.Builder()
                    .baseUrl(baseUrl)
                    .addConverterFactory(GsonConverterFactory.create())
                    .build().create(GetTeam::class.java)
        }

    }
}

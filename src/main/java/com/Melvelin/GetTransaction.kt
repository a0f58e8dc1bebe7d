/*
 * Retrofit interface posting a user name as form field "name" to fetch Transaction records; the
 * companion builds a fresh Gson-backed client against baseUrl each time.
 */
package com.Melvelin

import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST

interface GetTransaction {
 @POST("getTransaction.php")
 @FormUrlEncoded
 fun getTransaction(@Field("name") name: String): Call<List<Transaction>>

 companion object {

  fun getTransaction(): GetTransaction {
   return Retrofit.Builder()
       .baseUrl(baseUrl)
       .addConverterFactory(GsonConverterFactory.create())
       .build().create(GetTransaction::class.java)
  }

 }
}

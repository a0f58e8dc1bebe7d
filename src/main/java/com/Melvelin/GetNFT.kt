package com.Melvelin

import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.GET

interface GetNFT {

    /**
     * Takes no parameters; Gson parses the reply into StoreModel items.
     */
    @GET("getNFTforsale.php")
    fun getNft(): Call<List<StoreModel>>

    companion object {

        // Each call builds a new client from baseUrl.
        fun getNft(): GetNFT {
            return Retrofit.Builder()
                .baseUrl(baseUrl)
                .addConverterFactory(GsonConverterFactory.create())
                .build().create(GetNFT::class.java)
        }

    }
}

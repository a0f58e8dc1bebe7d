/*
 * Fetches a user's NFT balance changes through Retrofit; the companion builds a client against
 * baseUrl with Gson.
 */
package com.Melvelin

import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST

interface GetNFTTransaction {
    /**
     * Posts the user id as form field "id"; Gson parses NFTTransaction items.
     */
    @POST("getNFTTransaction.php")
    @FormUrlEncoded
    fun getNFTTransaction(@Field("id") userId: String): Call<List<NFTTransaction>>

    companion object {

        // Each call builds a new Retrofit client and interface proxy.
        fun getNFTTransaction(): GetNFTTransaction {
            return Retrofit.Builder()
                    .baseUrl(baseUrl)
                    .addConverterFactory(GsonConverterFactory.create())
                    .build().create(GetNFTTransaction::class.java)
        }

    }
}

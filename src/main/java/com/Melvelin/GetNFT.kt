/*
 * Declares the store's HTTP calls, for listing items for sale and buying one by user and item id,
 * against baseUrl.
 */
package com.Melvelin

import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import okhttp3.ResponseBody
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST

interface GetNFT {

    @GET("getNFTforsale.php")
    fun getNft(): Call<List<StoreModel>>

    /**
     * Buys one NFT for the user id; an error status carries the refusal as text.
     */
    @POST("buyNFT.php")
    @FormUrlEncoded
    fun buyNft(@Field("id") userId: String, @Field("nft") nftId: String): Call<ResponseBody>

    companion object {

        // Builds a new Retrofit client on each call, with Gson turning the JSON reply into
        // StoreModel lists.
        fun getNft(): GetNFT {
            return Retrofit.Builder()
                .baseUrl(baseUrl)
                .addConverterFactory(GsonConverterFactory.create())
                .build().create(GetNFT::class.java)
        }

    }
}

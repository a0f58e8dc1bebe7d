package com.Melvelin

import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST

interface GetHolderNFT {

    /**
     * Sends the id as a form field; Gson parses the reply into holdings.
     */
    @POST("getMyNFT.php")
    @FormUrlEncoded
    fun getHoldings(@Field("id") userId: String): Call<List<HoldingModel>>

    /**
     * Puts one of the user's NFTs up for sale; an error status carries the refusal as text.
     */
    @POST("sellNFT.php")
    @FormUrlEncoded
    fun sellNft(@Field("id") userId: String, @Field("nft") nftId: String): Call<ResponseBody>

    companion object {

        // Builds a fresh Retrofit client each call; baseUrl ends with a slash.
        fun getHoldings(): GetHolderNFT {
            return Retrofit.Builder()
                    .baseUrl(baseUrl)
                    .addConverterFactory(GsonConverterFactory.create())
                    .build().create(GetHolderNFT::class.java)
        }

    }
}

/*
 * Shows the NFTs for sale and buys one for the stored user. onCreate links the adapter to the
 * empty models list and queues the store fetch. When it answers, models becomes the server's list
 * and goes to the adapter. buyPress is called through BuyPress. It sends the purchase and, on
 * success, takes that item off the same list so it no longer shows. Failures show as toasts,
 * either the server's error text or a fixed retry message.
 */
package com.Melvelin

import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * The NFTs for sale; Buy buys one for this user.
 */
class Store : AppCompatActivity(), BuyPress {
    private var models = mutableListOf<StoreModel>()
    private lateinit var adapter: StoreAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_store)
        // The row-tap lambda only toasts the name and price; buying comes through the BuyPress
        // argument, this activity.
        adapter = StoreAdapter(this, models, this) { model, _ ->
            Toast.makeText(this, model.name + ": " + model.price, Toast.LENGTH_SHORT).show()
        }
        val recyclerView: RecyclerView = findViewById(R.id.storeRecyclerView)
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = adapter
        GetNFT.getNft().getNft().enqueue(object : Callback<List<StoreModel>> {
            override fun onResponse(call: Call<List<StoreModel>>, response: Response<List<StoreModel>>) {
                // A null body, as on a non-2xx answer, keeps the current list and shows nothing.
                response.body()?.let {
                    // models is replaced here, and buyPress removes from this new list, so both
                    // must point at the same object the adapter was last given.
                    models = it.toMutableList()
                    adapter.updateList(models)
                }
            }
            override fun onFailure(call: Call<List<StoreModel>>, t: Throwable) {
                Toast.makeText(this@Store, "Error try again", Toast.LENGTH_SHORT).show()
            }
        })
    }

    override fun buyPress(model: StoreModel, position: Int) {
        GetNFT.getNft().buyNft(PrefUtil.getUserId(this), model.id).enqueue(object : Callback<ResponseBody> {
            override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                if (response.isSuccessful) {
                    // A successful buy only removes the row locally; nothing is fetched again.
                    models.remove(model)
                    adapter.updateList(models)
                } else {
                    Toast.makeText(this@Store, response.errorBody()?.string(), Toast.LENGTH_LONG).show()
                }
            }
            override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                Toast.makeText(this@Store, "Error try again", Toast.LENGTH_SHORT).show()
            }
        })
    }
}

/*
 * Shows the signed-in user's holdings and lets any row be sold. onCreate gives the adapter the
 * empty models list, then queues the fetch for the stored user id. When the fetch answers, models
 * becomes the server's list and goes to the adapter. The adapter calls sellPress through
 * SellPress. It sends the sale, and on success it drops that model from the same models list and
 * refreshes the rows. Retrofit on Android runs these callbacks on the main thread, so they can
 * touch the views.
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
 * The user's NFTs; Sell puts one up for sale.
 */
class Purchases : AppCompatActivity(), SellPress {
    private var models = mutableListOf<HoldingModel>()
    private lateinit var adapter: HoldingAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_purchases)
        // The lambda handles a plain row tap and only toasts the name; selling goes through the
        // SellPress argument, this activity.
        adapter = HoldingAdapter(this, models, this) { model, _ ->
            Toast.makeText(this, model.name, Toast.LENGTH_SHORT).show()
        }
        val recyclerView: RecyclerView = findViewById(R.id.purchasesRecyclerView)
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = adapter
        GetHolderNFT.getHoldings().getHoldings(PrefUtil.getUserId(this)).enqueue(object : Callback<List<HoldingModel>> {
            override fun onResponse(call: Call<List<HoldingModel>>, response: Response<List<HoldingModel>>) {
                // A null body, which a non-2xx answer gives here, leaves the list as it was with
                // no message.
                response.body()?.let {
                    // Reassigning models, not filling the old list, is what sellPress later
                    // removes from. The adapter learns of it only through updateList.
                    models = it.toMutableList()
                    adapter.updateList(models)
                }
            }
            override fun onFailure(call: Call<List<HoldingModel>>, t: Throwable) {
                Toast.makeText(this@Purchases, "Error try again", Toast.LENGTH_SHORT).show()
            }
        })
    }

    override fun sellPress(model: HoldingModel, position: Int) {
        GetHolderNFT.getHoldings().sellNft(PrefUtil.getUserId(this), model.id).enqueue(object : Callback<ResponseBody> {
            override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                if (response.isSuccessful) {
                    // Removal is local only; the list is not fetched again, so it shows the
                    // server's change only after the activity is recreated.
                    models.remove(model)
                    adapter.updateList(models)
                } else {
                    // The server's error text is shown as it came.
                    Toast.makeText(this@Purchases, response.errorBody()?.string(), Toast.LENGTH_LONG).show()
                }
            }
            override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                Toast.makeText(this@Purchases, "Error try again", Toast.LENGTH_SHORT).show()
            }
        })
    }
}

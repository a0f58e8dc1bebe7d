/*
 * Shows a list of StoreModel items as RecyclerView rows built from nft_item_store, each row
 * holding a Picasso-loaded image, name, price and seller. Each row has two click paths: tapping
 * the row runs the listener lambda, and tapping its buy button calls buyListener.buyPress. Both
 * paths receive the item and its position. updateList swaps the backing list and redraws every
 * row.
 */
package com.Melvelin

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.squareup.picasso.Picasso

class StoreAdapter(
    private val context: Context,
    private var models: List<StoreModel>,
    private val buyListener: BuyPress,
    private val listener: (model: StoreModel, position: Int) -> Unit
): RecyclerView.Adapter<StoreAdapter.ImageViewHolder>(){
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ImageViewHolder {
        // Pass false for attachToRoot, because RecyclerView adds the row view to the parent
        // itself.
        val view: View = LayoutInflater.from(context).inflate(R.layout.nft_item_store, parent, false)
        return ImageViewHolder(view)
    }

    override fun getItemCount(): Int = models.size

    fun updateList(list: List<StoreModel>) {
        // The adapter reads the given list directly from now on, for both the item count and
        // binding.
        models = list
        // Every visible row is rebound, with no per-item animation.
        notifyDataSetChanged()
    }

    override fun onBindViewHolder(holder: ImageViewHolder, position: Int) {
        holder.bindView(models[position], position, listener)
        // A new click handler is set on each bind, so a recycled row never fires for the item it
        // showed before.
        holder.buyBtn.setOnClickListener {
            buyListener.buyPress(models[position], position)
        }
    }

    class ImageViewHolder(view: View): RecyclerView.ViewHolder(view) {
        private val imageSrc: ImageView = view.findViewById(R.id.ntfImage)
        private val title:TextView = view.findViewById(R.id.nftTitle)
        private val price:TextView = view.findViewById(R.id.nftPriceText)
        private val seller:TextView = view.findViewById(R.id.nftSellerText)
        internal val buyBtn: Button = view.findViewById(R.id.nftBuyBtn)


        fun bindView(model: StoreModel, position: Int, listener: (model: StoreModel, position: Int) -> Unit) {

            // fit() waits until the ImageView has been measured. The same drawable is shown while
            // the image loads and when the load fails.
            Picasso.get().load(model.img).fit().centerCrop()
                .placeholder(R.drawable.image_not_found)
                .error(R.drawable.image_not_found)
                .into(imageSrc)
            title.text = model.name
            price.text = model.price
            seller.text = model.seller
            // The click handler is replaced on each bind, so it always reports the model and
            // position bound last.
            this.itemView.setOnClickListener {
                listener.invoke(model, position)
            }
        }
    }
}

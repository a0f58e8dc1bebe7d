/*
 * Lists the user's held items with image and name in a RecyclerView. Each row's sell button
 * reports to a SellPress, and a tap on the rest of the row goes to the lambda; both receive the
 * row's model and position. updateList swaps the whole backing list and asks every row to redraw,
 * so positions given out earlier refer to the old list.
 */
package com.Melvelin

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.squareup.picasso.Picasso

import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

class HoldingAdapter (private val context: Context, private var holderModels: List<HoldingModel>,private val sellListener : SellPress, private val listener: (HoldingModel, Int) -> Unit) : RecyclerView.Adapter<HoldingAdapter.ImageViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ImageViewHolder {
        val inflater = LayoutInflater.from(context)
        val view: View = inflater.inflate(R.layout.nft_item_holder, parent, false)
        return ImageViewHolder(view)
    }

    @SuppressLint("SetTextI18n")
    override fun getItemCount(): Int {
        return holderModels.size
    }

    /**
     * Replaces the list reference without copying and refreshes all rows, since
     * notifyDataSetChanged does not say which items changed.
     */
    fun updateList(list: List<HoldingModel>) {
        holderModels = list
        notifyDataSetChanged()
    }

    /**
     * The sell listener is attached here, where the adapter's sellListener is in reach. At click
     * time it reads holderModels at the position captured during this bind.
     */
    override fun onBindViewHolder(viewHolder: ImageViewHolder, position: Int) {
        viewHolder.bindView(holderModels[position],position, listener)
        viewHolder.sellBtn.setOnClickListener{
            sellListener.sellPress(holderModels[position], position)
        }
    }

    class ImageViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val imageSrc: ImageView = view.findViewById(R.id.holderImage)
        private val title: TextView = view.findViewById(R.id.holderTitle)
        internal val sellBtn: Button = view.findViewById(R.id.holderSellBttn)

        fun bindView(model: HoldingModel, position: Int, listener: (HoldingModel, Int) -> Unit) {
            // toHttpUrlOrNull parses only http and https URLs, so an empty string or any other
            // scheme shows the not-found image and disables selling for that row.
            if(model.img.toHttpUrlOrNull() == null){
                imageSrc.setImageResource(R.drawable.image_not_found)
                sellBtn.isEnabled = false
            }
            else{
                // recycled views may have been disabled by an earlier item
                sellBtn.isEnabled = true
                // Picasso scales the image to the view's size and crops it to fill. The not-found
                // image shows while loading and again if the load fails.
                Picasso.get()
                    .load(model.img)
                    .fit().centerCrop()
                    .placeholder(R.drawable.image_not_found)
                    .error(R.drawable.image_not_found)
                    .into(imageSrc)
            }
            title.text = model.name
            itemView.setOnClickListener { listener(model, position) }
        }
    }
}

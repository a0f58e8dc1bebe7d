/*
 * Shows Team entries in a RecyclerView, with each row holding the team name and a short wallet
 * label cut from the SHA-512 hex of that name. Row taps go to the supplied listener with the Team
 * of that row.
 */
package com.Melvelin

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import java.math.BigInteger
import java.security.MessageDigest

class ContactsAdapter(private val context: Context, private val models: List<Team>, private val listener: (Team) -> Unit) : RecyclerView.Adapter<ContactsAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val inflater = LayoutInflater.from(context)
        val view: View = inflater.inflate(R.layout.team_user, parent, false)
        return ViewHolder(view)
    }

    @SuppressLint("SetTextI18n")
    override fun getItemCount(): Int {
        return models.size
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {
        viewHolder.bindView(models[position], listener)
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val title: TextView = view.findViewById(R.id.teamUsername)
        private val subtitle: TextView = view.findViewById(R.id.teamBalance)

        @SuppressLint("SetTextI18n")
        fun bindView(model: Team, listener: (Team) -> Unit,) {
            title.text = model.name
            // The label is the first 16 of the 128 hex characters plus an ellipsis, so the same
            // name always shows the same label.
            subtitle.text = "Wallet: "+  getSHA512(model.name).substring(0,16) + "..."
            itemView.setOnClickListener { listener(model) }
        }

        private fun getSHA512(input: String): String {
            val md = MessageDigest.getInstance("SHA-512")
            val bytes = md.digest(input.toByteArray())
            // BigInteger(1, bytes) reads the digest as a positive number, but toString(16) drops
            // leading zeros. The loop below pads back to 128 characters: a digest whose first byte
            // is 0x0a starts with "a" before padding and "0a" after.
            val number = BigInteger(1, bytes)
            var hexString = number.toString(16)
            // Pad with leading zeros
            while (hexString.length < 128) {
                hexString = "0$hexString"
            }
            return hexString
        }
    }
}

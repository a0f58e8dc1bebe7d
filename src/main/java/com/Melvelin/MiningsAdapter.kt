/*
 * Shows each Mining in a RecyclerView row with a 30-step progress bar driven by a countdown kept
 * on the model itself. The first bind of an item marks it set and starts a 30-second timer that
 * writes the remaining seconds back into the model and calls the listener when it ends. Because
 * this state lives on the model, the countdown continues while rows are recycled. Later binds only
 * redraw the bar from the stored seconds.
 */
package com.Melvelin

import android.content.Context
import android.os.CountDownTimer
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import me.zhanghai.android.materialprogressbar.MaterialProgressBar

class MiningsAdapter(private val context: Context, private val models: List<Mining>, private val listener: (Mining) -> Unit) : RecyclerView.Adapter<MiningsAdapter.ViewHolder>()  {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val inflatedView = LayoutInflater.from(context).inflate(R.layout.mining_item, parent, false)
        return ViewHolder(inflatedView)
    }

    override fun getItemCount() = models.size

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val miningProgressBar : MaterialProgressBar = view.findViewById(R.id.timeItemProgressBar)
        private var shown: Mining? = null

        fun bindView(model: Mining, position: Int, listener: (Mining) -> Unit) {
            shown = model
            // Max of 30 matches the 30-second timer, so progress equals elapsed whole seconds.
            miningProgressBar.max = 30
            // If we don't set a timer for item
            if (!model.isSet) {
                // Set before the timer starts, so any later bind of the same model takes the else
                // branch and never starts a second timer.
                model.isSet = true
                model.timer = object : CountDownTimer(30000L, 1000L) {
                    override fun onTick(millisUntilFinished: Long) {
                        // Integer division truncates: 25400 ms left gives 25 seconds, so the bar
                        // shows 5.
                        model.secondsRemaining = millisUntilFinished / 1000
                        // A recycled holder shows another item now; its bar is left alone.
                        if (shown === model) miningProgressBar.progress = (30 - (model.secondsRemaining)).toInt()
                    }
                    // Fires once per model, even when no row displays it any more.
                    override fun onFinish() {
                        listener(model)
                    }
                }.start()
            } else {
                // Redraws from the stored seconds without touching the running timer.
                miningProgressBar.progress = (30 - (model.secondsRemaining)).toInt()
            }
        }
    }


    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bindView(models[position], position, listener)
    }
}

/*
 * Runs when the timer alarm fires. It adds the coins earned since the alarm was set to the stored
 * amount, then shows a notification. Last, it marks the timer Stopped and resets the alarm set
 * time to 0. The amount is saved before the reset, because the coin count reads the alarm set
 * time.
 */
package com.Melvelin

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import kotlin.math.abs

class TimerExpiredReciver: BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // Coins earned over the seconds since the alarm was set, at the hourly coefficient
        fun getCoinsFromSleep(context: Context):Float{
            val seconds = MainPage.getNowSeconds() - PrefUtil.getAlarmSetTime(context)
            val coeff = PrefUtil.getCoefficient(context)
            // For example, a coefficient of 7200 gives 2 coins per second, so 1800 seconds add
            // 3600 coins.
            val coinsPerSecond = coeff / 3600
            // abs counts a negative time difference as a positive one.
            return coinsPerSecond * abs(seconds)
        }

        val amountFixed = PrefUtil.getAmount(context) + getCoinsFromSleep(context)
        PrefUtil.setAmount(amountFixed, context)
        NotificationUtil.showTimerExpired(context)
        PrefUtil.setTimerState(MainPage.TimerState.Stopped,context)
        PrefUtil.setAlarmSetTime(0, context)
    }
}

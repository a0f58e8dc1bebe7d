/*
 * Posts, replaces and clears the one mining notification. Every post and cancel uses the id 404,
 * so a new message replaces the one shown. showTimerRunning and showTimerExpired only choose the
 * text and pass it to notify, which builds the notification. hideTimerNotification removes
 * whichever one is shown.
 */
package com.Melvelin

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import java.text.DateFormat
import java.util.Date

/**
 * The one mining notification, on the channel "404" that MainActivity creates; a tap opens MainPage.
 */
class NotificationUtil {

    companion object {

    private const val CHANNEL_ID = "404"
    private const val TIMER_ID = 404

    fun showTimerRunning(context: Context, wakeUpTime: Long) {
        // wakeUpTime is in epoch milliseconds, as Date(Long) expects; only the hour and minute are
        // shown, in the device's locale.
        val endTime = DateFormat.getTimeInstance(DateFormat.SHORT).format(Date(wakeUpTime))
        notify(context, "Mining is running", "Mining runs until $endTime")
    }

    fun showTimerExpired(context: Context) {
        notify(context, "Mining ended", "Start mining again")
    }

    fun hideTimerNotification(context: Context) {
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        manager.cancel(TIMER_ID)
    }

    private fun notify(context: Context, title: String, text: String) {
        // Tapping the notification opens MainPage, and setAutoCancel below removes it once tapped.
        val openIntent = PendingIntent.getActivity(context, 0, Intent(context, MainPage::class.java), 0)
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.image_not_found)
            .setContentTitle(title)
            .setContentText(text)
            .setContentIntent(openIntent)
            .setAutoCancel(true)
            .build()
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Posting under TIMER_ID again replaces the earlier notification instead of adding a
        // second one.
        manager.notify(TIMER_ID, notification)
    }

    }
}

/*
 * Receives the alarms that MainActivity.scheduleReminders sets and posts each as a reminder.
 */
package com.melrimex.akincalendar

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class ReminderReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        val title = intent.getStringExtra("title") ?: ""
        MainActivity.post(context, title, intent.getStringExtra("body") ?: "")
    }
}

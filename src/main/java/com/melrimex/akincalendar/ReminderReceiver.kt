/*
 * Receives the alarms that MainActivity.scheduleReminders sets and posts each as a reminder.
 */
package com.melrimex.akincalendar

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class ReminderReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        MainActivity.post(context, intent.getStringExtra("title") ?: "", intent.getStringExtra("body") ?: "")
    }
}

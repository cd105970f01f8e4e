/*
 * Shows the calendar page in a WebView and carries out what its JavaScript asks through
 * CalendarBridge: notifications, reminders, sharing notes and self-updates.
 */
package com.melrimex.akincalendar

import android.app.Activity
import android.os.Bundle
import android.webkit.WebView

class MainActivity : Activity() {

    private lateinit var web: WebView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        web = findViewById<WebView>(R.id.web)!!
        web.settings.javaScriptEnabled = true
        web.addJavascriptInterface(CalendarBridge(this), "Android")
        web.loadUrl("file:///android_asset/index.html")
    }

    fun askNotifications() {}

    fun notificationsEnabled(): Boolean = false

    fun notifyReminder(title: String, body: String) {}

    fun scheduleReminders(json: String) {}

    fun shareNotes(json: String) {}

    fun peekUpdate() {}

    fun downloadUpdate() {}
}

/*
 * Lets page JavaScript call MainActivity's notification, reminder, sharing and update methods,
 * passing the arguments through unchanged.
 */
package com.melrimex.akincalendar

import android.webkit.JavascriptInterface

class CalendarBridge(private val activity: MainActivity) {

    @JavascriptInterface
    fun requestNotifications() {
        activity.askNotifications()
    }

    @JavascriptInterface
    fun notificationsEnabled(): Boolean = activity.notificationsEnabled()

    @JavascriptInterface
    fun notify(title: String, body: String) {
        activity.notifyReminder(title, body)
    }

    @JavascriptInterface
    fun scheduleReminders(json: String) {
        activity.scheduleReminders(json)
    }

    @JavascriptInterface
    fun shareNotes(json: String) {
        activity.shareNotes(json)
    }

    @JavascriptInterface
    fun peekUpdate() {
        activity.peekUpdate()
    }

    @JavascriptInterface
    fun downloadUpdate() {
        activity.downloadUpdate()
    }
}

/*
 * Shows the calendar page in a WebView and carries out what its JavaScript asks through
 * CalendarBridge: notifications, reminders, sharing notes and self-updates.
 */
package com.melrimex.akincalendar

import android.Manifest
import android.app.Activity
import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.webkit.WebView
import org.json.JSONArray
import org.json.JSONObject
import java.util.concurrent.atomic.AtomicInteger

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

    fun askNotifications() {
        val perm = Manifest.permission.POST_NOTIFICATIONS
        val granted = checkSelfPermission(perm) == PackageManager.PERMISSION_GRANTED
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !granted) {
            requestPermissions(arrayOf(perm), 1)
        }
    }

    fun notificationsEnabled(): Boolean =
        getSystemService(NotificationManager::class.java)!!.areNotificationsEnabled()

    fun notifyReminder(title: String, body: String) = post(this, title, body)

    // Items are {"title", "body", "at"}, "at" in epoch ms; JSON that doesn't parse sets none.
    fun scheduleReminders(json: String) {
        val items = runCatching {
            objects(json).map {
                Triple(it.optString("title"), it.optString("body"), it.getLong("at"))
            }
        }.getOrNull() ?: return
        val alarms = getSystemService(AlarmManager::class.java)!!
        for ((title, body, at) in items) {
            if (at <= System.currentTimeMillis()) continue
            val fire = Intent(this, ReminderReceiver::class.java)
                .putExtra("title", title).putExtra("body", body)
            // A reminder sent again with the same title and time replaces its earlier alarm.
            val op = PendingIntent.getBroadcast(this, "$at $title".hashCode(), fire,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
            alarms.set(AlarmManager.RTC_WAKEUP, at, op)
        }
    }

    // Notes are {"date", "text"}, shared one a line; an empty array or bad JSON shares nothing.
    fun shareNotes(json: String) {
        val text = runCatching {
            objects(json).joinToString("\n") { "${it.getString("date")} ${it.getString("text")}" }
        }.getOrNull()
        if (text.isNullOrEmpty()) return
        val send = Intent(Intent.ACTION_SEND).setType("text/plain")
            .putExtra(Intent.EXTRA_TEXT, text)
        startActivity(Intent.createChooser(send, getString(R.string.share_notes)))
    }

    fun peekUpdate() = ApkUpdater.peek(this) {
        if (it == null) tell("none", "") else tell("available", it.versionName)
    }

    // A ready file goes to the installer, or without install permission the app opens its setting.
    fun downloadUpdate() = ApkUpdater.download(this,
        { tell("progress", "$it") },
        { _, file ->
            runOnUiThread {
                if (ApkUpdater.canInstall(this)) {
                    ApkUpdater.install(this, file)
                } else {
                    startActivity(Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:$packageName")))
                }
            }
        },
        { tell("uptodate", it) },
        { tell("failed", it) })

    // ApkUpdater calls back on its worker thread; the page is told on the UI thread.
    private fun tell(kind: String, value: String) = runOnUiThread {
        val args = "${JSONObject.quote(kind)}, ${JSONObject.quote(value)}"
        web.evaluateJavascript("onUpdate($args)", null)
    }

    private fun objects(json: String) =
        JSONArray(json).let { a -> List(a.length()) { a.getJSONObject(it) } }

    companion object {
        private val ids = AtomicInteger(System.currentTimeMillis().toInt())

        // Posts a reminder on the reminders channel; tapping it opens the calendar.
        fun post(context: Context, title: String, body: String) {
            val manager = context.getSystemService(NotificationManager::class.java)!!
            val name = context.getString(R.string.channel_reminders)
            manager.createNotificationChannel(
                NotificationChannel("reminders", name, NotificationManager.IMPORTANCE_DEFAULT))
            val open = PendingIntent.getActivity(context, 0,
                Intent(context, MainActivity::class.java), PendingIntent.FLAG_IMMUTABLE)
            val note = Notification.Builder(context, "reminders")
                .setSmallIcon(R.drawable.ic_stat_calendar)
                .setContentTitle(title)
                .setContentText(body)
                .setContentIntent(open)
                .setAutoCancel(true)
                .build()
            manager.notify(ids.incrementAndGet(), note)
        }
    }
}

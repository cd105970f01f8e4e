package com.melrimex.akincalendar

import android.Manifest.permission.POST_NOTIFICATIONS
import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import android.webkit.JavascriptInterface
import android.webkit.WebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val web = shadowOf(activity.findViewById<WebView>(R.id.web))
    private val bridge = web.getJavascriptInterface("Android") as CalendarBridge
    private val manager = activity.getSystemService(NotificationManager::class.java)!!
    private val notes = shadowOf(manager)
    private val alarms = shadowOf(activity.getSystemService(AlarmManager::class.java)!!)

    // Each shown notification as title, text, channel name, icon and the activity that a tap opens.
    private fun shown() = notes.allNotifications.map {
        listOf(it.extras.getString(Notification.EXTRA_TITLE), it.extras.getString(Notification.EXTRA_TEXT),
            manager.getNotificationChannel(it.channelId).name, it.smallIcon.resId,
            shadowOf(it.contentIntent).savedIntent.component!!.className)
    }.toSet()

    private fun reminder(title: String, body: String) =
        listOf(title, body, "Reminders", R.drawable.ic_stat_calendar, MainActivity::class.java.name)

    @Test
    fun opensCalendarWithBridge() {
        assertTrue(activity.findViewById<WebView>(R.id.web)!!.settings.javaScriptEnabled)
        assertEquals("file:///android_asset/index.html", web.lastLoadedUrl)
        val page = activity.assets.open("index.html").reader().readText()
        CalendarBridge::class.java.methods.filter { it.isAnnotationPresent(JavascriptInterface::class.java) }
            .forEach { assertTrue(it.name, "Android.${it.name}(" in page) }
        println("MainActivity created: R.id.web loaded ${web.lastLoadedUrl}, bridge $bridge added as Android")
    }

    @Test
    fun asksForNotificationsOnlyWhenNotGranted() {
        bridge.requestNotifications()
        assertEquals(listOf(POST_NOTIFICATIONS), shadowOf(activity).lastRequestedPermission.requestedPermissions.toList())
        val granted = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(granted.application).grantPermissions(POST_NOTIFICATIONS)
        granted.askNotifications()
        assertNull(shadowOf(granted).lastRequestedPermission)
    }

    @Test
    fun tellsWhetherNotificationsAreOn() {
        assertTrue(bridge.notificationsEnabled())
        notes.setNotificationsEnabled(false)
        assertFalse(bridge.notificationsEnabled())
    }

    @Test
    fun showsEachReminder() {
        bridge.notify("Dentist", "At 10")
        bridge.notify("Gym", "At 18")
        assertEquals(setOf(reminder("Dentist", "At 10"), reminder("Gym", "At 18")), shown())
    }

    @Test
    fun schedulesFutureRemindersAndPostsThemWhenDue() {
        val day = 86_400_000L
        val now = System.currentTimeMillis()
        bridge.scheduleReminders("""[{"title": "Dentist", "body": "At 10", "at": ${now + day}},
            {"title": "Gym", "body": "At 18", "at": ${now + 2 * day}}, {"title": "Past", "body": "", "at": ${now - day}}]""")
        assertEquals(listOf(now + day, now + 2 * day), alarms.scheduledAlarms.map { it.triggerAtTime }.sorted())
        alarms.fireAlarm(alarms.scheduledAlarms.first { it.triggerAtTime == now + day })
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(setOf(reminder("Dentist", "At 10")), shown())
    }

    @Test
    fun malformedRemindersSetNoAlarm() {
        bridge.scheduleReminders("""[{"title": "Dentist", "at": """)
        bridge.scheduleReminders("""[{"title": "Dentist"}]""")
        assertTrue(alarms.scheduledAlarms.isEmpty())
    }

    @Test
    fun sharesNotesOneALine() {
        bridge.shareNotes("""[{"date": "2026-12-24", "text": "Gifts"}, {"date": "2026-12-31", "text": "Party"}]""")
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        assertEquals("Share notes", chooser.getStringExtra(Intent.EXTRA_TITLE))
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(listOf(Intent.ACTION_SEND, "text/plain", "2026-12-24 Gifts\n2026-12-31 Party"),
            listOf(send.action, send.type, send.getStringExtra(Intent.EXTRA_TEXT)))
    }

    @Test
    fun emptyOrMalformedNotesShareNothing() {
        bridge.shareNotes("[]")
        bridge.shareNotes("""[{"date": """)
        assertNull(shadowOf(activity).nextStartedActivity)
    }
}

/*
 * Drives MainActivity under Robolectric through the object its page calls as Android, then checks
 * what comes out: notifications in the shadow NotificationManager, alarms in the shadow
 * AlarmManager, started activities and the last script evaluated on the WebView. Update tests
 * write a manifest and an APK into a temp folder, start UpdateServer on it and set the package
 * manager so that the downloaded archive parses as this app with a chosen signer. Update results
 * reach the page through runOnUiThread from another thread, so await idles the main looper and
 * polls until a result shows. stopServer shuts the server after each test.
 */
package com.melrimex.akincalendar

import android.Manifest.permission.POST_NOTIFICATIONS
import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.os.Looper
import android.provider.Settings
import android.webkit.JavascriptInterface
import android.webkit.WebView
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.nio.file.Files
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [SigningPackageManager::class])
class MainActivityTest {
    /**
     * JUnit builds a new instance for each test, so each test gets a fresh activity and fresh
     * shadows; setup() has already run onCreate, so the page is loaded and the bridge added before
     * the fields below read them.
     */
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val web = shadowOf(activity.findViewById<WebView>(R.id.web))
    /**
     * The cast holds because onCreate registers a CalendarBridge under the name Android, so tests
     * call the same object the page does.
     */
    private val bridge = web.getJavascriptInterface("Android") as CalendarBridge
    private val manager = activity.getSystemService(NotificationManager::class.java)!!
    private val notes = shadowOf(manager)
    private val alarms = shadowOf(activity.getSystemService(AlarmManager::class.java)!!)

    private val served = Files.createTempDirectory("updates")
    private var server: HttpsServer? = null

    @After
    fun stopServer() {
        // Null when a test never called serve; stop(0) waits for no open exchange, so the next
        // test can bind the same port again.
        server?.stop(0)
    }

    // Each shown notification as title, text, channel name, icon and the activity that a tap opens.
    private fun shown() = notes.allNotifications.map {
        val extras = it.extras
        // Turning each notification into a list of plain values lets reminder build an equal
        // entry, and toSet makes the comparison ignore posting order.
        listOf(extras.getString(Notification.EXTRA_TITLE), extras.getString(Notification.EXTRA_TEXT),
            manager.getNotificationChannel(it.channelId).name, it.smallIcon.resId,
            shadowOf(it.contentIntent).savedIntent.component!!.className)
    }.toSet()

    private fun reminder(title: String, body: String) =
        listOf(title, body, "Reminders", R.drawable.ic_stat_calendar, MainActivity::class.java.name)

    // Serves a manifest with this version code and a 20,000-byte APK that parses as this app,
    // signed with cert; the installed app (version code 1) is signed with "ours".
    private fun serve(code: Int, cert: String = "ours") {
        // versionName is "1." plus the code, so serve(2) gives "1.2", which
        // tellsThePageOfANewerVersionOnly expects.
        val json = """{"versionCode": $code, "versionName": "1.$code"}"""
        Files.writeString(served.resolve("Calendar.json"), json)
        Files.write(served.resolve("Calendar.apk"), ByteArray(20_000))
        val pm = shadowOf(activity.packageManager)
        // Sets the installed package's signers, which SigningPackageManager.hasSigningCertificate
        // compares the certificate against.
        pm.getInternalMutablePackageInfo(activity.packageName).signingInfo = signing("ours")
        // Archive info is keyed by the path where the download is expected to land, so cert
        // "theirs" gives a signer that differs from the installed one.
        pm.setPackageArchiveInfo(File(activity.cacheDir, "apk/update.apk").path,
            PackageInfo().apply { packageName = activity.packageName; signingInfo = signing(cert) })
        // The server starts once per test and later serve calls only rewrite the files, which it
        // reads again on each request.
        server = server ?: UpdateServer.start(served)
    }

    /**
     * Each Signature holds the text's bytes, so "ours" and "theirs" give different signers.
     */
    private fun signing(cert: String) =
        SigningInfo().also { shadowOf(it).setSignatures(arrayOf(Signature(cert.toByteArray()))) }

    // Runs the main looper until ApkUpdater's worker has given what get looks for.
    private fun <T> await(get: () -> T?): T {
        // 500 rounds of about 20 ms give the update worker roughly ten seconds before the test
        // fails.
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idle()
            get()?.let { return it }
            Thread.sleep(20)
        }
        throw AssertionError("nothing came")
    }

    // Waits until the page is told of kind, then checks the value it was told.
    private fun told(kind: String, value: String) = assertEquals("onUpdate(\"$kind\", \"$value\")",
        await { web.lastEvaluatedJavascript?.takeIf { it.startsWith("onUpdate(\"$kind\"") } })

    @Test
    fun opensCalendarWithBridge() {
        assertTrue(activity.findViewById<WebView>(R.id.web)!!.settings.javaScriptEnabled)
        assertEquals("file:///android_asset/index.html", web.lastLoadedUrl)
        val page = activity.assets.open("index.html").reader().readText()
        // Each bridge method marked @JavascriptInterface must appear as Android.name( in
        // index.html, so a new or renamed bridge method fails here until the page calls it.
        CalendarBridge::class.java.methods
            .filter { it.isAnnotationPresent(JavascriptInterface::class.java) }
            .forEach { assertTrue(it.name, "Android.${it.name}(" in page) }
        println("MainActivity created: R.id.web loaded ${web.lastLoadedUrl}, $bridge added as Android")
    }

    @Test
    fun asksForNotificationsOnlyWhenNotGranted() {
        // askNotifications requests only on Tiramisu or later and only without a grant, so the
        // request here relies on Robolectric running at that level; the second activity is granted
        // first and asks nothing.
        bridge.requestNotifications()
        val asked = shadowOf(activity).lastRequestedPermission.requestedPermissions
        assertEquals(listOf(POST_NOTIFICATIONS), asked.toList())
        val granted = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(granted.application).grantPermissions(POST_NOTIFICATIONS)
        granted.askNotifications()
        assertNull(shadowOf(granted).lastRequestedPermission)
    }

    @Test
    fun tellsWhetherNotificationsAreOn() {
        // The shadow starts with notifications enabled, and setNotificationsEnabled(false) changes
        // what areNotificationsEnabled returns.
        assertTrue(bridge.notificationsEnabled())
        notes.setNotificationsEnabled(false)
        assertFalse(bridge.notificationsEnabled())
    }

    @Test
    fun showsEachReminder() {
        // Each post takes a new id from the shared counter, so the second notification does not
        // replace the first.
        bridge.notify("Dentist", "At 10")
        bridge.notify("Gym", "At 18")
        assertEquals(setOf(reminder("Dentist", "At 10"), reminder("Gym", "At 18")), shown())
    }

    @Test
    fun schedulesFutureRemindersAndPostsThemWhenDue() {
        // Reminders one and two days ahead set alarms, but the one a day in the past is skipped,
        // so only two trigger times appear.
        val day = 86_400_000L
        val now = System.currentTimeMillis()
        bridge.scheduleReminders("""[{"title": "Dentist", "body": "At 10", "at": ${now + day}},
            {"title": "Gym", "body": "At 18", "at": ${now + 2 * day}},
            {"title": "Past", "body": "", "at": ${now - day}}]""")
        val times = alarms.scheduledAlarms.map { it.triggerAtMs }
        assertEquals(listOf(now + day, now + 2 * day), times.sorted())
        // Firing the first alarm delivers its broadcast to ReminderReceiver, and idle runs it on
        // the main looper, so only Dentist is shown.
        alarms.fireAlarm(alarms.scheduledAlarms.first { it.triggerAtMs == now + day })
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(setOf(reminder("Dentist", "At 10")), shown())
    }

    @Test
    fun malformedRemindersSetNoAlarm() {
        // The first string is cut off and does not parse, and the second lacks "at", so getLong
        // throws; either way runCatching drops the whole batch.
        bridge.scheduleReminders("""[{"title": "Dentist", "at": """)
        bridge.scheduleReminders("""[{"title": "Dentist"}]""")
        assertTrue(alarms.scheduledAlarms.isEmpty())
    }

    @Test
    fun sharesNotesOneALine() {
        // Each note becomes its date, a space and its text, and the notes are joined by a newline.
        bridge.shareNotes("""[{"date": "2026-12-24", "text": "Gifts"},
            {"date": "2026-12-31", "text": "Party"}]""")
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        assertEquals("Share notes", chooser.getStringExtra(Intent.EXTRA_TITLE))
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(listOf(Intent.ACTION_SEND, "text/plain", "2026-12-24 Gifts\n2026-12-31 Party"),
            listOf(send.action, send.type, send.getStringExtra(Intent.EXTRA_TEXT)))
    }

    @Test
    fun emptyOrMalformedNotesShareNothing() {
        // "[]" joins to an empty text and the cut-off JSON gives null, so both return before any
        // activity starts.
        bridge.shareNotes("[]")
        bridge.shareNotes("""[{"date": """)
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun tellsThePageOfANewerVersionOnly() {
        // The installed version code is 1, so manifest version 2 is reported with its name, while
        // version 1 is reported as none with an empty value.
        serve(2)
        bridge.peekUpdate()
        told("available", "1.2")
        serve(1)
        bridge.peekUpdate()
        told("none", "")
    }

    @Test
    fun downloadsAndInstallsANewerVersion() {
        serve(2)
        // With install permission the ready file goes straight to the installer, whose intent is
        // the next started activity.
        shadowOf(activity.packageManager).setCanRequestPackageInstalls(true)
        bridge.downloadUpdate()
        val install = await { shadowOf(activity).nextStartedActivity }
        assertEquals("onUpdate(\"progress\", \"100\")", web.lastEvaluatedJavascript)
        // The APK is handed out as a content URI from the app's FileProvider with a read grant,
        // and reading it back shows that all 20,000 bytes arrived.
        assertEquals(listOf(Intent.ACTION_VIEW, "application/vnd.android.package-archive", "content",
            "com.melrimex.akincalendar.fileprovider", true),
            listOf(install.action, install.type, install.data!!.scheme, install.data!!.authority,
                install.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0))
        val apk = activity.contentResolver.openInputStream(install.data!!)!!.use { it.readBytes() }
        assertEquals(20_000, apk.size)
    }

    @Test
    fun opensTheInstallSettingWithoutPermission() {
        // Install permission is left at its default of off, so the activity opens the
        // unknown-sources setting for its own package instead.
        serve(2)
        bridge.downloadUpdate()
        val setting = await { shadowOf(activity).nextStartedActivity }
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, setting.action)
        assertEquals("package:com.melrimex.akincalendar", setting.dataString)
    }

    @Test
    fun reportsUnreachableUpToDateAndWrongSigner() {
        // No server runs yet, so the download fails as network; version 1 then gives uptodate with
        // "1.0", not the manifest's "1.1"; a foreign signer fails as download.
        bridge.downloadUpdate()
        told("failed", "network")
        serve(1)
        bridge.downloadUpdate()
        told("uptodate", "1.0")
        serve(2, cert = "theirs")
        bridge.downloadUpdate()
        told("failed", "download")
        // After the signer mismatch, neither the installer nor the setting opens.
        assertNull(shadowOf(activity).nextStartedActivity)
    }
}

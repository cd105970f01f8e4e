package com.melrimex.akincalendar

import android.webkit.JavascriptInterface
import android.webkit.WebView
import org.junit.Assert.assertEquals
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

    @Test
    fun opensCalendarWithBridge() {
        assertTrue(activity.findViewById<WebView>(R.id.web)!!.settings.javaScriptEnabled)
        assertEquals("file:///android_asset/index.html", web.lastLoadedUrl)
        val page = activity.assets.open("index.html").reader().readText()
        CalendarBridge::class.java.methods.filter { it.isAnnotationPresent(JavascriptInterface::class.java) }
            .forEach { assertTrue(it.name, "Android.${it.name}(" in page) }
        println("MainActivity created: R.id.web loaded ${web.lastLoadedUrl}, bridge $bridge added as Android")
    }
}

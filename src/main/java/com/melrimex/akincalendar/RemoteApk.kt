package com.melrimex.akincalendar

// An update that the server's Calendar.json describes.
data class RemoteApk(val versionCode: Long, val versionName: String, val apkUrl: String)

package com.quavilor.app

import android.app.Notification
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppTest {

    @Test
    fun resourcesLoadUnderTheIdsOfR() {
        assertEquals("QuaviLor panic alarm", app.getString(R.string.app_name))
        assertEquals("http://localhost:18427", app.getString(R.string.site_url))
        assertEquals("com.quavilor.app:style/AppTheme", app.resources.getResourceName(R.style.AppTheme))
        assertNotNull(app.getDrawable(R.mipmap.ic_launcher))
        app.resources.openRawResource(R.raw.panic).use { assertEquals('R'.code, it.read()) }
        assertEquals(R.style.AppTheme, app.applicationInfo.theme)
    }

    @Test
    fun bootRestartsTheWatchWhenATokenIsStored() {
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(shadowOf(app).nextStartedService)

        AlarmPrefs.set(app, "t11", true)
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        shadowOf(Looper.getMainLooper()).idle()
        val ctl = runStarted()
        val service = ctl.get()
        val notif = shadowOf(service).lastForegroundNotification
        assertEquals("QuaviLor panic alarm is on", notif.extras.getString(Notification.EXTRA_TITLE))
        assertEquals(AlertWatch.CH_RUN, notif.channelId)
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE, service.foregroundServiceType)
        ctl.destroy()
    }
}

package com.quavilor.app

import android.app.Notification
import android.app.NotificationManager
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.json.JSONObject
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

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @After
    fun reset() {
        AlertWatch.stopAlarm(app)
        AlertWatch.onStop = null
    }

    private fun save(token: String, on: Boolean) =
        Robolectric.buildActivity(MainActivity::class.java).setup().get().apply {
            this.token.setText(token)
            this.on.isChecked = on
            save.performClick()
        }

    @Test
    fun savingATokenWithTheSwitchOnStartsTheWatch() {
        save("", true)
        assertNull(shadowOf(app).nextStartedService)

        save("t1", true)
        assertEquals("t1", AlarmPrefs.token(app))
        assertTrue(AlarmPrefs.on(app))
        val ctl = runStarted()
        assertEquals("QuaviLor panic alarm is on",
            shadowOf(ctl.get()).lastForegroundNotification.extras.getString(Notification.EXTRA_TITLE))
        ctl.destroy()
    }

    @Test
    fun savingWithTheSwitchOffStopsTheWatch() {
        AlarmPrefs.set(app, "t2", true)
        save("t2", false)
        assertFalse(AlarmPrefs.on(app))
        assertEquals(AlertWatch::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
    }

    @Test
    fun theScreenOfARingingAlarmShowsItAndStopsIt() {
        AlertWatch.ring(app, JSONObject("""{"id":"a8","reasonName":"Lights on","reg":"KA01"}"""))
        val nm = app.getSystemService(NotificationManager::class.java)
        val open = shadowOf(shadowOf(nm).getNotification(2).fullScreenIntent).savedIntent
        val screen = Robolectric.buildActivity(MainActivity::class.java, open).setup().get()
        assertEquals("Alert a8", ((screen.stop.parent as ViewGroup).getChildAt(0) as TextView).text)
        assertEquals(View.VISIBLE, screen.stop.visibility)

        screen.stop.performClick()
        assertFalse(AlertWatch.ringing)
        assertNull(shadowOf(nm).getNotification(2))
        assertEquals(View.GONE, screen.stop.visibility)
    }
}

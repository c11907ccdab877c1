package com.quavilor.app

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.media.MediaPlayer
import android.net.Uri
import android.os.Looper
import android.os.Vibrator
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class AlertWatchTest {
    private val nm get() = shadowOf(app.getSystemService(NotificationManager::class.java))
    private val vibrating get() = shadowOf(app.getSystemService(Vibrator::class.java)).isVibrating
    private var stops = 0
    private lateinit var ctl: ServiceController<AlertWatch>

    @Before
    fun soundKnown() {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app,
            Uri.parse("android.resource://com.quavilor.app/${R.raw.panic}")), ShadowMediaPlayer.MediaInfo(3_600_000, 0))
        AlertWatch.onStop = { stops++ }
    }

    @After
    fun reset() {
        if (::ctl.isInitialized) ctl.destroy()
        AlertWatch.stopAlarm(app)
        AlertWatch.onStop = null
    }

    /** Stores the token, serves [json] for it and starts the watch as the app does: one poll done. */
    private fun watch(token: String, json: String?) {
        json?.let { Site.put(token, it) }
        AlarmPrefs.set(app, token, true)
        AlertWatch.start(app)
        ctl = runStarted()
        poll(Duration.ZERO)
    }

    /** Lets [after] pass on the poll thread, then runs what it posted to the main thread. */
    private fun poll(after: Duration) {
        shadowOf(ctl.thread().looper).run { idle(); idleFor(after) }
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun alarm(): Notification? = nm.getNotification(2)

    private fun player() = AlertWatch::class.java.getDeclaredField("player")
        .apply { isAccessible = true }.get(null) as MediaPlayer?

    private fun ring(id: String) = watch("t$id", """{"alerts":[{"id":"$id","reg":"KA01"}]}""")

    @Test
    fun pollsWithTheTokenEvery20Seconds() {
        watch("t3", """{"ann":{"id":1,"title":"Hello"}}""")
        assertEquals("📢 Hello", nm.getNotification(101).extras.getString(Notification.EXTRA_TITLE))
        Site.put("t3", """{"ann":{"id":2,"title":"Again"}}""")
        poll(Duration.ofSeconds(19))
        assertNull(nm.getNotification(102))
        poll(Duration.ofSeconds(1))
        assertNotNull(nm.getNotification(102))
    }

    @Test
    fun ringsEachNewLoudAlertOnceAPoll() {
        watch("t4", """{"alerts":[{"id":""},{"id":"q","loud":false},
            {"id":"a1","high":true,"reasonName":"Lights on","reg":"KA01"},{"id":"a2","reg":"KA02"}]}""")
        assertTrue(AlarmPrefs.rang(app, "q"))
        assertNull(alarm())

        poll(Duration.ofSeconds(20))
        val n = alarm()!!
        assertEquals(AlertWatch.CH_ALARM, n.channelId)
        assertEquals("🚨 EMERGENCY: Lights on", n.extras.getString(Notification.EXTRA_TITLE))
        assertTrue(n.extras.getString(Notification.EXTRA_TEXT)!!.contains("KA01"))
        assertEquals(listOf("Open", "Stop alarm"), n.actions.map { it.title })
        val open = shadowOf(n.fullScreenIntent).savedIntent
        assertEquals(MainActivity::class.java.name, open.component!!.className)
        assertEquals("a1", open.getStringExtra("alert"))
        assertTrue(AlertWatch.ringing && vibrating && player()!!.isPlaying && player()!!.isLooping)
        assertFalse(AlarmPrefs.rang(app, "a2"))

        poll(Duration.ofSeconds(20))
        assertEquals("🚨 Alert", alarm()!!.extras.getString(Notification.EXTRA_TITLE))
        AlertWatch.stopAlarm(app)
        poll(Duration.ofSeconds(20))
        assertNull(alarm())
    }

    @Test
    fun showsNewsOnce() {
        watch("t5", """{"ann":{"id":1234,"title":"Offer","body":"Half price"}}""")
        assertEquals("Half price", nm.getNotification(334).extras.getString(Notification.EXTRA_TEXT))
        app.getSystemService(NotificationManager::class.java)!!.cancelAll()
        poll(Duration.ofSeconds(20))
        assertEquals(0, nm.size())
    }

    @Test
    fun aRejectedTokenIsDroppedAndWatchingEnds() {
        watch("unknown", null)
        assertEquals("", AlarmPrefs.token(app))
        assertTrue(shadowOf(ctl.get()).isStoppedBySelf)
        assertEquals(Duration.ZERO, shadowOf(ctl.thread().looper).nextScheduledTaskTime)
    }

    @Test
    fun stopAlarmActionSilencesAndWatchingGoesOn() {
        ring("a7")
        val stop = shadowOf(alarm()!!.actions[1].actionIntent).savedIntent
        ctl.get().onStartCommand(stop, 0, 2)
        assertNull(alarm())
        assertFalse(AlertWatch.ringing || vibrating)
        assertNull(player())
        assertEquals(1, stops)

        Site.put("ta7", """{"alerts":[{"id":"b7"}]}""")
        poll(Duration.ofSeconds(20))
        assertTrue(AlertWatch.ringing)
    }

    @Test
    fun aVolumeKeyMutesAfterTheGrace() {
        ring("a9")
        app.sendBroadcast(Intent("android.media.VOLUME_CHANGED_ACTION"))
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(AlertWatch.ringing)

        Thread.sleep(1600)
        app.sendBroadcast(Intent("android.media.VOLUME_CHANGED_ACTION"))
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(AlertWatch.ringing || vibrating)
        assertNull(player())
        assertNotNull(alarm())
        assertEquals(1, stops)
    }

    @Test
    fun theAlarmStopsByItselfAfter90Seconds() {
        ring("a10")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(89))
        assertTrue(AlertWatch.ringing)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertFalse(AlertWatch.ringing || vibrating)
        assertNull(alarm())
        assertEquals(0, stops)
    }
}

/*
 * Runs a foreground service that polls a server endpoint every 20 seconds for pending alerts and
 * sounds a full-screen alarm for each new one. onStartCommand posts the ongoing notification and
 * starts one background HandlerThread running loop(). loop fetches JSON, records each alert or
 * announcement id through AlarmPrefs before acting on it, and posts ring() to the main looper. The
 * companion object holds the shared alarm state: the player, the volume receiver, the auto-stop
 * handler and the ringing flag. ring sets that state up, and mute and stopAlarm tear it down.
 * Polling ends when the token is empty, the alarm setting is off, or the server answers 401.
 */
package com.quavilor.app

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ServiceInfo
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager
import android.os.VibrationEffect
import android.os.Vibrator
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/**
 * Foreground service that polls the server for pending alerts and
 * rings the alarm. One ring per alert (dedupe).
 */
class AlertWatch : Service() {

    /**
     * Non-null only while a poll loop exists; onStartCommand uses it to tell whether the loop was
     * already started, and onDestroy clears both fields.
     */
    private var thread: HandlerThread? = null
    private var workHandler: Handler? = null

    /**
     * Can run many times for one service instance; each run re-posts foreground notification 1,
     * but the loop is started only once.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // The "Stop alarm" notification action arrives here. It silences the alarm and reports it
        // to onStop, and the service keeps polling.
        if (intent?.action == ACTION_STOP) {
            stopAlarm(this, fromUser = true)
            return START_STICKY
        }
        // Without a token or with the alarm switched off, nothing should ring, so any current
        // alarm is cleared and the service is not restarted.
        if (AlarmPrefs.token(this).isEmpty() || !AlarmPrefs.on(this)) {
            stopAlarm(this); stopSelf(); return START_NOT_STICKY
        }
        getSystemService(NotificationManager::class.java)
            .createNotificationChannel(NotificationChannel(CH_RUN, "Watching for alerts",
                NotificationManager.IMPORTANCE_MIN))
        val tap = PendingIntent.getActivity(this, 0,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE)
        val notif = Notification.Builder(this, CH_RUN)
            .setSmallIcon(android.R.drawable.ic_lock_idle_alarm)
            .setContentTitle("QuaviLor panic alarm is on")
            .setContentText("Rings when someone reports a problem with your vehicle")
            .setContentIntent(tap)
            .setOngoing(true)
            .build()
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                startForeground(1, notif,
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE)
            } else {
                startForeground(1, notif)
            }
        } catch (_: Exception) {
            // Foreground start can be refused; stop quietly instead of crashing.
            stopSelf(); return START_NOT_STICKY
        }
        // Guards against a second HandlerThread and a second polling chain when the service
        // receives another start command.
        if (thread == null) {
            val t = HandlerThread("alertwatch").also { it.start() }
            thread = t
            Handler(t.looper).also { workHandler = it }.post { loop() }
        }
        return START_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * Removing callbacks drops the pending 20-second re-post, so loop() does not run again after
     * the thread quits.
     */
    override fun onDestroy() {
        workHandler?.removeCallbacksAndMessages(null)
        thread?.quitSafely(); thread = null; workHandler = null
        super.onDestroy()
    }

    /**
     * Each pass holds a partial wake lock so the request can finish with the screen off. Returning
     * early without reaching postDelayed is what ends the polling chain.
     */
    private fun loop() {
        val token = AlarmPrefs.token(this)
        if (token.isEmpty() || !AlarmPrefs.on(this)) { stopSelf(); return }
        val pm = getSystemService(PowerManager::class.java)
        val lock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
            "quavilor:watch")
        try {
            // The 30-second timeout releases the lock by itself if the request hangs past both
            // socket timeouts. The finally block releases it earlier in the normal case.
            lock.acquire(30_000)
            // A base ending in "/" is trimmed, so the path never gets a doubled slash. The route
            // value is percent-encoded as "alert%2Fpending".
            val base = getString(R.string.site_url).trimEnd('/')
            val conn = URL("$base/api/index.php?r=alert%2Fpending")
                .openConnection() as HttpURLConnection
            conn.connectTimeout = 15000
            conn.readTimeout = 20000
            conn.setRequestProperty("X-Token", token)
            conn.setRequestProperty("Cache-Control", "no-store")
            val code = conn.responseCode
            // A 401 clears the stored prefs and stops the service. The finally block still
            // releases the lock, and no next poll is scheduled.
            if (code == 401) {
                AlarmPrefs.clear(this)       // token rejected
                conn.disconnect(); stopSelf(); return
            }
            if (code == 200) {
                val body = conn.inputStream.bufferedReader().use { it.readText() }
                val json = JSONObject(body)
                // 1) real-time problem alert -> full RING (deduped once)
                val arr = json.optJSONArray("alerts")
                // Handles at most one unseen alert per poll because of the break below. With three
                // new ids, the second and third are taken on the next two polls, 20 seconds apart.
                if (arr != null) for (i in 0 until arr.length()) {
                    val a = arr.getJSONObject(i)
                    val id = a.optString("id")
                    // Marking the id before ringing means the same alert is never rung twice, even
                    // if ring fails. A missing or empty id is skipped.
                    if (id.isNotEmpty() && !AlarmPrefs.rang(this, id)) {
                        AlarmPrefs.markRang(this, id)
                        // Quiet alerts are only marked, not rung.
                        if (a.optBoolean("loud", true)) {
                            // Ringing touches the shared player and receiver state, so it runs on
                            // the main thread rather than on the polling thread.
                            Handler(Looper.getMainLooper()).post { ring(this, a) }
                        }
                        break
                    }
                }
                // 2) news / offer -> one quiet notification, the FIRST time
                val ann = json.optJSONObject("ann")
                if (ann != null) {
                    // Announcement ids share the rang store with alert ids, so the "ann" prefix
                    // keeps them apart. A missing id gives "ann0".
                    val annId = "ann" + ann.optInt("id")
                    if (!AlarmPrefs.rang(this, annId)) {
                        AlarmPrefs.markRang(this, annId)
                        news(this, ann)
                    }
                }
            }
            conn.disconnect()
        } catch (_: Exception) {
        } finally { runCatching { if (lock.isHeld) lock.release() } }
        // Any other status code or exception is ignored silently, and the next poll is still
        // scheduled 20 seconds later.
        workHandler?.postDelayed({ loop() }, 20_000)
    }

    companion object {
        const val CH_RUN = "watch"
        const val CH_ALARM = "panic"
        const val CH_NEWS = "news"
        const val ACTION_STOP = "com.quavilor.app.STOP_ALARM"
        private var player: MediaPlayer? = null
        private val stopper = Handler(Looper.getMainLooper())
        /**
         * Set true once ring starts the sound; the volume receiver acts only while it is true.
         */
        @Volatile var ringing = false
        // Called when the alarm is muted or stopped by the user.
        var onStop: (() -> Unit)? = null

        /**
         * Checks the same prefs as the service itself, so a disabled or logged-out state stops a
         * running watcher instead of starting one.
         */
        fun start(ctx: Context) {
            if (AlarmPrefs.token(ctx).isEmpty() || !AlarmPrefs.on(ctx)) {
                stop(ctx); return
            }
            runCatching { ctx.startForegroundService(Intent(ctx, AlertWatch::class.java)) }
        }

        fun stop(ctx: Context) {
            runCatching { ctx.stopService(Intent(ctx, AlertWatch::class.java)) }
        }

        fun ring(ctx: Context, a: JSONObject) {
            // Cancels the previous alarm notification and unregisters its receiver, so only one
            // player and one receiver ever exist at a time.
            stopAlarm(ctx)   // one alarm at a time
            val nm = ctx.getSystemService(NotificationManager::class.java)
            val ch = NotificationChannel(CH_ALARM, "Panic alarm",
                NotificationManager.IMPORTANCE_HIGH).apply {
                setSound(null, null); enableVibration(false)
                lockscreenVisibility = Notification.VISIBILITY_PUBLIC
                setBypassDnd(true)
            }
            nm.createNotificationChannel(ch)

            // Request codes 7, 8 and 9 keep the three PendingIntents separate. FLAG_UPDATE_CURRENT
            // refreshes the "alert" extra to the newest id.
            val open = PendingIntent.getActivity(ctx, 7,
                Intent(ctx, MainActivity::class.java)
                    .putExtra("alert", a.optString("id"))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
            val stop = PendingIntent.getService(ctx, 8,
                Intent(ctx, AlertWatch::class.java).setAction(ACTION_STOP),
                PendingIntent.FLAG_IMMUTABLE)
            // With "high" true and no reasonName, the title becomes "🚨 EMERGENCY: Alert";
            // otherwise the prefix is just "🚨 ".
            val title = (if (a.optBoolean("high")) "🚨 EMERGENCY: " else "🚨 ") +
                a.optString("reasonName", "Alert")
            val notif = Notification.Builder(ctx, CH_ALARM)
                .setSmallIcon(android.R.drawable.ic_dialog_alert)
                .setContentTitle(title)
                .setContentText("Someone needs you at your vehicle ${a.optString("reg")}. Check SMS and WhatsApp too.")
                .setCategory(Notification.CATEGORY_ALARM)
                .setContentIntent(open)
                .setFullScreenIntent(open, true)
                .addAction(Notification.Action.Builder(null, "Open", open).build())
                .addAction(Notification.Action.Builder(null, "Stop alarm", stop).build())
                .setAutoCancel(true)
                .build()
            runCatching { nm.notify(2, notif) }

            // Looping alarm sound on the ALARM stream.
            runCatching {
                val uri = Uri.parse("android.resource://${ctx.packageName}/${R.raw.panic}")
                player = MediaPlayer().apply {
                    setAudioAttributes(AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_ALARM)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build())
                    setDataSource(ctx, uri); isLooping = true; prepare(); start()
                }
            }
            runCatching {
                val v = ctx.getSystemService(Vibrator::class.java)
                // A repeat index of 0 loops the whole pattern: no delay, then three 800 ms pulses
                // with 300 ms gaps, then a 1200 ms pause, for a 4200 ms cycle.
                v?.vibrate(VibrationEffect.createWaveform(
                    longArrayOf(0, 800, 300, 800, 300, 800, 1200), 0))
            }
            ringing = true
            // Any volume change mutes the alarm (the short delay ignores
            // presses right after it starts).
            runCatching {
                val app = ctx.applicationContext
                val t0 = System.currentTimeMillis()
                val receiver = object : BroadcastReceiver() {
                    override fun onReceive(c: Context, i: Intent) {
                        // Volume broadcasts within 1500 ms of ringing are ignored. A press at 1000
                        // ms is skipped, and one at 2000 ms mutes the alarm.
                        if (ringing && System.currentTimeMillis() - t0 > 1500) mute(app)
                    }
                }
                val f = IntentFilter("android.media.VOLUME_CHANGED_ACTION")
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    app.registerReceiver(receiver, f,
                        Context.RECEIVER_NOT_EXPORTED)
                } else {
                    @Suppress("UnspecifiedRegisterReceiverFlag")
                    app.registerReceiver(receiver, f)
                }
                volumeReceiver = receiver
            }
            stopper.removeCallbacksAndMessages(null)
            // Any earlier timeout is cleared first, so the 90 seconds always count from the latest
            // alarm. On expiry stopAlarm also removes the notification without calling onStop.
            stopper.postDelayed({ stopAlarm(ctx) }, 90_000)  // never ring forever
        }

        // Volume-key dismiss: stops sound, vibration and receiver, keeps the notification.
        fun mute(ctx: Context) {
            // Unlike stopAlarm, this leaves notification 2 in place and always calls onStop. It
            // cancels the auto-stop, because nothing remains to time out.
            stopper.removeCallbacksAndMessages(null)
            runCatching { player?.stop(); player?.release() }; player = null
            runCatching { ctx.getSystemService(Vibrator::class.java)?.cancel() }
            runCatching { volumeReceiver?.let { ctx.applicationContext.unregisterReceiver(it) } }
            volumeReceiver = null
            ringing = false
            runCatching { onStop?.invoke() }
        }

        /**
         * Safe to call when nothing is ringing, because every step is null-checked or wrapped in
         * runCatching. It is called both at the start of each ring and from the timeout.
         */
        fun stopAlarm(ctx: Context, fromUser: Boolean = false) {
            stopper.removeCallbacksAndMessages(null)
            runCatching { player?.stop(); player?.release() }; player = null
            runCatching { ctx.getSystemService(Vibrator::class.java)?.cancel() }
            runCatching { ctx.getSystemService(NotificationManager::class.java)?.cancel(2) }
            runCatching { volumeReceiver?.let { ctx.applicationContext.unregisterReceiver(it) } }
            volumeReceiver = null
            ringing = false
            // Only user-initiated stops notify onStop. Stops from the timeout, from ring, and from
            // a disabled state stay quiet.
            if (fromUser) runCatching { onStop?.invoke() }
        }

        private var volumeReceiver: BroadcastReceiver? = null

        // Quiet news/offer notification + shade icon.
        fun news(ctx: Context, n: JSONObject) {
            val nm = ctx.getSystemService(NotificationManager::class.java)
            nm.createNotificationChannel(NotificationChannel(CH_NEWS,
                "Offers and news", NotificationManager.IMPORTANCE_DEFAULT))
            val open = PendingIntent.getActivity(ctx, 9,
                Intent(ctx, MainActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
            val body = n.optString("body")
            val notif = Notification.Builder(ctx, CH_NEWS)
                .setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentTitle("📢 " + n.optString("title"))
                .setContentText(body)
                .setStyle(Notification.BigTextStyle().bigText(body))
                .setContentIntent(open)
                .setAutoCancel(true)
            // For non-negative ids the notification id falls in 100–1099, clear of ids 1 and 2.
            // For example, id 1234 maps to 334, so ids 1000 apart replace each other.
            runCatching { nm.notify(n.optInt("id") % 1000 + 100, notif.build()) }
        }
    }
}

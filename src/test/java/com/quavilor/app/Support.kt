package com.quavilor.app

import android.app.Application
import android.os.HandlerThread
import java.io.File
import java.net.Socket
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

val app: Application get() = RuntimeEnvironment.getApplication()

/** Runs the service that the app last asked to start, as Android would. */
fun runStarted(): ServiceController<AlertWatch> =
    Robolectric.buildService(AlertWatch::class.java, shadowOf(app).nextStartedService!!)
        .create().startCommand(0, 1)

/** The service's poll thread. */
fun ServiceController<AlertWatch>.thread() = AlertWatch::class.java.getDeclaredField("thread")
    .apply { isAccessible = true }.get(get()) as HandlerThread

/** stubs/SiteServer.java run as its README says, serving what the tests write to [dir]. */
object Site {
    val dir = File("target/site-data").apply { mkdirs() }

    init {
        if (!up()) {
            val java = System.getProperty("java.home") + "/bin/java"
            val p = ProcessBuilder(java, "stubs/SiteServer.java", dir.path)
                .redirectError(ProcessBuilder.Redirect.INHERIT).start()
            Runtime.getRuntime().addShutdownHook(Thread { p.destroy() })
            for (i in 1..100) { if (up()) break; Thread.sleep(100) }
        }
    }

    private fun up() = runCatching { Socket("localhost", 18427).close() }.isSuccess

    fun put(token: String, json: String) = File(dir, "$token.json").writeText(json)
}

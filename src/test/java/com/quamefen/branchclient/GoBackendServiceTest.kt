/*
 * Checks that GoBackendService, started with the intent MainActivity queues, runs the backend as a
 * child process of the test JVM, relaunches it when it dies and stops it on destroy. The backend's
 * arguments and environment come from filesDir and the quamefen preferences. Each test seeds
 * preferences and files before startService, then finds the process by its "-port" argument and
 * reads its environment from /proc, so these tests need Linux. Status is read from the
 * notification with id 1001, and @After destroys whatever controller is still held.
 */
package com.quamefen.branchclient

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.webkit.WebView
import android.view.ViewGroup
import androidx.core.app.NotificationCompat
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

@RunWith(RobolectricTestRunner::class)
class GoBackendServiceTest {

    /**
     * Each test gets a new instance and so a fresh activity, whose setup queues the service start
     * that startService picks up.
     */
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val filesDir = activity.filesDir
    private val prefs = activity.getSharedPreferences("quamefen", Context.MODE_PRIVATE)
    private var service: ServiceController<GoBackendService>? = null

    @After
    fun stopService() {
        service?.destroy()
    }

    /** Starts the service with the intent MainActivity asked for, as Android would. */
    private fun startService() {
        val intent = shadowOf(activity.application).nextStartedService
        service = Robolectric.buildService(GoBackendService::class.java, intent).create().startCommand(0, 1)
    }

    /**
     * Polls up to 100 times, 100 ms apart, for a live descendant whose arguments hold "-port";
     * passing other skips a process that was just killed, so the relaunched one is returned.
     */
    private fun backend(other: ProcessHandle? = null): ProcessHandle {
        repeat(100) {
            ProcessHandle.current().descendants()
                .filter { it.isAlive && it != other && it.info().arguments().orElse(emptyArray()).contains("-port") }
                .findFirst().orElse(null)?.let { return it }
            Thread.sleep(100)
        }
        throw AssertionError("no backend process")
    }

    /**
     * The environ file holds NUL-separated KEY=VALUE entries; splitting at the first '=' keeps any
     * '=' inside a value.
     */
    private fun environment(process: ProcessHandle): Map<String, String> =
        File("/proc/${process.pid()}/environ").readText().split('\u0000').filter { '=' in it }
            .associate { it.substringBefore('=') to it.substringAfter('=') }

    /**
     * Refused connections while the backend starts are retried every 100 ms; an HTTP error such as
     * 401 is returned as a code, not thrown.
     */
    private fun status(token: String?): Int {
        repeat(100) {
            try {
                val connection = URL("http://127.0.0.1:8765/").openConnection() as HttpURLConnection
                token?.let { connection.setRequestProperty("Authorization", "Bearer $it") }
                return connection.responseCode.also { connection.disconnect() }
            } catch (_: java.io.IOException) {
                Thread.sleep(100)
            }
        }
        throw AssertionError("backend does not answer")
    }

    private fun notification(): Notification {
        val manager = activity.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        return shadowOf(manager).getNotification(1001)
    }

    private fun notificationText(): String? = notification().extras.getString(NotificationCompat.EXTRA_TEXT)

    @Test
    fun runsTheBackendAndRelaunchesItUntilDestroyed() {
        // Written with commit, not apply, so the write has finished before the service starts.
        prefs.edit().putString("cloud_server_url", "http://127.0.0.1:9000").commit()
        // A binary extracted by an older version is extracted again.
        File(filesDir, "quamefen-server").writeText("old")
        prefs.edit().putString("binary_version", "0.9").commit()
        startService()

        val process = backend()
        assertEquals(listOf("-port", "8765", "-data", filesDir.absolutePath),
            process.info().arguments().get().takeLast(4))
        val env = environment(process)
        assertEquals(File(filesDir, "branch.db").absolutePath, env["QUAMEFEN_DB_PATH"])
        assertEquals(filesDir.absolutePath, env["QUAMEFEN_DATA_DIR"])
        assertEquals("http://127.0.0.1:9000", env["CLOUD_SERVER_URL"])
        assertEquals("Running — POS ready", notificationText())
        assertEquals(MainActivity::class.java.name,
            shadowOf(notification().contentIntent).savedIntent.component?.className)

        // Killing the backend must make the service start a new process with a different pid.
        process.destroy()
        val relaunched = backend(process)
        assertNotEquals(process.pid(), relaunched.pid())

        // A second start, as when the activity is recreated, keeps the running backend.
        service!!.startCommand(0, 2)
        assertEquals("Running — POS ready", notificationText())
        service!!.destroy()
        service = null
        // Waits at most 10 seconds for the process to exit after destroy, failing with a timeout
        // otherwise.
        relaunched.onExit().get(10, TimeUnit.SECONDS)
        assertFalse(relaunched.isAlive)
    }

    @Test
    fun backendTakesTheTokenThePageIsHanded() {
        startService()
        val webView = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView
        val bridge = shadowOf(webView).getJavascriptInterface("QuamefenAndroid") as WebAppBridge
        val env = environment(backend())

        assertEquals(bridge.rpcToken(), env["QUAMEFEN_RPC_TOKEN"])
        // No cloud_server_url was stored in this test, so the variable is left out entirely.
        assertNull(env["CLOUD_SERVER_URL"])
        // The same backend answers 200 with the bridge's token and 401 without one.
        assertEquals(200, status(bridge.rpcToken()))
        assertEquals(401, status(null))
    }

    @Test
    fun showsAnErrorWhenTheBinaryWillNotRun() {
        // Same version: what stands at the binary's place is kept, not extracted again.
        File(filesDir, "quamefen-server").mkdir()
        prefs.edit().putString("binary_version", "1.0").commit()
        startService()

        // A directory cannot be executed, so the service reports the error in its notification.
        assertEquals("Error — tap to restart", notificationText())
    }
}

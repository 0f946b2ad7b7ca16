/*
 * Keeps an external server executable running as a child process under a foreground service.
 * onStartCommand first promotes the service to the foreground with a status notification. If a
 * monitor thread is still alive, it only refreshes that notification. Otherwise it resolves a
 * binary: the native-library copy if present, or else an ABI-matched asset copied into filesDir.
 * It then launches that binary with flags and environment taken from app storage and RpcToken.
 * Each launch starts one daemon thread that forwards merged output to logcat and one that waits
 * for exit and relaunches after two seconds. onDestroy clears shouldRun before stopping the
 * process so that exit is not treated as a crash.
 */
package com.quamefen.branchclient

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.IBinder
import android.util.Log
import androidx.core.app.NotificationCompat
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.TimeUnit

/**
 * Foreground Service that runs the embedded Go HTTP+SQLite backend.
 *
 * The binary is run from nativeLibraryDir when present; otherwise an asset
 * matching the device ABI is extracted to filesDir and run from there.
 *
 * Binary names used:
 *   assets/quamefen-server-arm64 / assets/quamefen-server-arm
 *   nativeLibraryDir/libotodesq.so
 */
class GoBackendService : Service() {

    companion object {
        private const val TAG            = "GoBackendService"
        private const val CHANNEL_ID     = "quamefen_backend"
        private const val NOTIFICATION_ID = 1001

        // File name of the extracted asset in filesDir.
        private const val BINARY_NAME    = "quamefen-server"

        // Maps Android ABI to Go GOARCH asset filename
        fun getBinaryAssetName(): String {
            // The checks test membership, not the preference order of SUPPORTED_ABIS, so a device
            // listing [armeabi-v7a, arm64-v8a] still gets "quamefen-server-arm64", and a device
            // listing neither also falls to the arm64 asset.
            val abis = Build.SUPPORTED_ABIS
            return when {
                abis.any { it == "arm64-v8a" }                    -> "quamefen-server-arm64"
                abis.any { it.startsWith("armeabi") }             -> "quamefen-server-arm"
                else                                               -> "quamefen-server-arm64"
            }
        }
    }

    /**
     * Replaced on each launch and nulled by stopGoProcess, so a second stop returns without doing
     * anything.
     */
    private var goProcess: Process? = null
    private var monitorThread: Thread? = null
    /**
     * Read by monitor threads and set false only in onDestroy; once false, no relaunch happens.
     */
    private var shouldRun = true

    override fun onCreate() {
        super.onCreate()
        // The channel must exist before onStartCommand posts the foreground notification on
        // CHANNEL_ID.
        createNotificationChannel()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // The overload that takes a foreground service type exists only from API 29, so older
        // devices use the two-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NOTIFICATION_ID, buildNotification(), android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        } else {
            startForeground(NOTIFICATION_ID, buildNotification())
        }
        // A live monitor means a backend runs or is being relaunched: keep it, don't start another.
        if (monitorThread?.isAlive == true) updateNotification("Running — POS ready") else startGoBackend()
        // START_STICKY lets the system recreate a killed service; onStartCommand then runs again
        // and, finding no live monitor, relaunches the backend.
        return START_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        super.onDestroy()
        // Cleared before the interrupt and the stop, so a monitor woken by the process exit sees
        // false and breaks instead of restarting.
        shouldRun = false
        monitorThread?.interrupt()
        stopGoProcess()
    }

    // ── Binary resolution ────────────────────────────────────────────────────

    /**
     * Returns the executable binary file to run.
     *
     * Priority:
     *   1. nativeLibraryDir/libotodesq.so
     *   2. Extracted asset at filesDir/quamefen-server
     */
    private fun getExecutableBinary(): File {
        // Check if a native library binary exists in jniLibs (place as libotodesq.so)
        val nativeLib = File(applicationInfo.nativeLibraryDir, "libotodesq.so")
        // The size check rejects a zero-length file, so an empty library entry falls through to
        // asset extraction.
        if (nativeLib.exists() && nativeLib.length() > 0) {
            nativeLib.setExecutable(true, false)
            Log.i(TAG, "Using native library binary: ${nativeLib.absolutePath} (${nativeLib.length()} bytes)")
            return nativeLib
        }

        // Fall back to asset extraction
        val target    = File(filesDir, BINARY_NAME)
        val assetName = getBinaryAssetName()

        val prefs           = getSharedPreferences("quamefen", Context.MODE_PRIVATE)
        // With the empty default, a first run never matches a real versionName, which forces
        // extraction.
        val storedVersion   = prefs.getString("binary_version", "")
        val packageVersion  = try {
            packageManager.getPackageInfo(packageName, 0).versionName
        } catch (_: Exception) { "unknown" }

        // Re-extracts when the file is missing or the app version changed. For example, stored
        // "1.2" against installed "1.3" overwrites the old binary.
        if (!target.exists() || storedVersion != packageVersion) {
            try {
                Log.i(TAG, "Extracting Go binary: $assetName → ${target.absolutePath}")
                assets.open(assetName).use { input ->
                    FileOutputStream(target).use { output -> input.copyTo(output) }
                }
                target.setExecutable(true, false)
                // The version is recorded only after a successful copy, so a failed copy is
                // retried on the next start.
                prefs.edit().putString("binary_version", packageVersion).apply()
                Log.i(TAG, "Go binary extracted successfully (${target.length()} bytes)")
            } catch (e: Exception) {
                // A failure is only logged; an older extracted file, if present, can still be
                // returned below.
                Log.w(TAG, "Asset extraction fallback skipped: ${e.message}")
            }
        }

        if (target.exists() && target.length() > 0) {
            target.setExecutable(true, false)
            return target
        }

        // Reached when neither file is usable; pb.start() then throws inside launchProcess, which
        // shows the error notification.
        return nativeLib
    }

    private fun startGoBackend() {
        val binary = try {
            getExecutableBinary()
        } catch (e: Exception) {
            Log.e(TAG, "Failed to resolve Go binary: ${e.message}", e)
            // Ends the service when binary resolution throws, since there is nothing to run.
            stopSelf()
            return
        }

        launchProcess(binary)
    }

    /** Launches the Go process once, then starts a daemon thread to watch for unexpected exit. */
    private fun launchProcess(binary: File) {
        try {
            val dataDir = filesDir.absolutePath
            val cmd = listOf(binary.absolutePath, "-port", "8765", "-data", dataDir)
            Log.i(TAG, "Launching: ${cmd.joinToString(" ")}")

            // Merging stderr into stdout lets the single reader thread drain both streams.
            val pb = ProcessBuilder(cmd)
                .redirectErrorStream(true)
                .directory(filesDir)

            val env = pb.environment()
            env["TMPDIR"]            = cacheDir.absolutePath
            env["HOME"]              = filesDir.absolutePath
            env["QUAMEFEN_DATA_DIR"]  = dataDir
            env["QUAMEFEN_DB_PATH"]   = File(filesDir, "branch.db").absolutePath
            // RPC token shared with the backend
            env["QUAMEFEN_RPC_TOKEN"]         = RpcToken.get()
            // Each URL is exported only when stored and non-empty; otherwise the variable is left
            // unset in the child's environment.
            val prefs = getSharedPreferences("quamefen", Context.MODE_PRIVATE)
            val cloudURL  = prefs.getString("cloud_server_url", "")
            val uploadURL = prefs.getString("upload_service_url", "")
            if (!cloudURL.isNullOrEmpty()) {
                env["CLOUD_SERVER_URL"] = cloudURL
            }
            if (!uploadURL.isNullOrEmpty()) {
                env["UPLOAD_SERVICE_URL"] = uploadURL
            }

            val process = pb.start()
            // Kept so stopGoProcess can reach it; a relaunch overwrites it with the new process.
            goProcess = process

            // Pipe stdout/stderr to logcat in a background thread
            Thread {
                // readLine returns null once the process closes its output, which ends this
                // thread.
                process.inputStream.bufferedReader().use { reader ->
                    var line: String?
                    while (reader.readLine().also { line = it } != null) {
                        Log.i("GoBackend", line ?: "")
                    }
                }
            }.also { it.isDaemon = true }.start()

            // Start daemon monitor thread — relaunches Go backend if it dies unexpectedly
            val monitor = Thread {
                // Each pass ends in a break, so a monitor handles exactly one exit of its own
                // process.
                while (shouldRun) {
                    try {
                        // Blocks until this process exits; the interrupt from onDestroy ends the
                        // wait with InterruptedException.
                        val exitCode = process.waitFor()
                        if (!shouldRun) break
                        Log.w(TAG, "Go backend exited with code $exitCode — restarting in 2s")
                        Thread.sleep(2_000)
                        // Runs on the monitor thread and starts a fresh process and monitor; this
                        // monitor then breaks and ends.
                        launchProcess(binary)
                        break
                    } catch (_: InterruptedException) {
                        break
                    }
                }
            }.also { it.isDaemon = true }
            monitor.start()
            // onStartCommand checks this field to avoid starting a second backend.
            monitorThread = monitor

            Log.i(TAG, "Go backend started successfully")
            updateNotification("Running — POS ready")

        } catch (e: Exception) {
            Log.e(TAG, "Failed to launch Go backend: ${e.message}", e)
            // There is no automatic retry here; tapping the notification opens the app's launch
            // activity.
            updateNotification("Error — tap to restart")
        }
    }

    private fun stopGoProcess() {
        val proc = goProcess ?: return
        goProcess = null
        try {
            Log.i(TAG, "Stopping Go backend")
            proc.destroy()
            // destroy() asks the process to end, waits up to 5 seconds, and then kills it
            // forcibly.
            val terminated = proc.waitFor(5, TimeUnit.SECONDS)
            if (!terminated) {
                Log.w(TAG, "Go backend did not stop gracefully — force killing")
                proc.destroyForcibly()
            }
        } catch (_: Exception) {
            // Any failure during the graceful stop, such as an interrupted wait, falls back to a
            // forced kill.
            try { proc.destroyForcibly() } catch (_: Exception) {}
        }
    }

    // ── Notification ─────────────────────────────────────────────────────────

    private fun createNotificationChannel() {
        val channel = NotificationChannel(
            CHANNEL_ID,
            "Quamefen POS",
            NotificationManager.IMPORTANCE_LOW
        ).apply {
            description = "Keeps the Quamefen point-of-sale engine running"
            setShowBadge(false)
        }
        val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        nm.createNotificationChannel(channel)
    }

    private fun buildNotification(status: String = "Starting…"): Notification {
        val intent = packageManager.getLaunchIntentForPackage(packageName)
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for every status
        // update.
        val pi = PendingIntent.getActivity(
            this, 0, intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("Quamefen POS")
            .setContentText(status)
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .setContentIntent(pi)
            .setOngoing(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .build()
    }

    private fun updateNotification(status: String) {
        val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Reusing the foreground notification's id replaces its text in place instead of adding a
        // new notification.
        nm.notify(NOTIFICATION_ID, buildNotification(status))
    }
}

/*
 * Records UDP datagrams sent to a fixed loopback port into a file under the app's files directory,
 * then uploads that file and reports the outcome through in-app broadcasts. Callers use only the
 * companion functions, which start the foreground service with an action that onStartCommand
 * routes to prepare, finish, abort or retry. At most one coroutine is held in operation at a time:
 * prepare launches the receive loop followed by upload, and retry launches upload alone. finish
 * and abort reach that coroutine through two volatile flags and by closing the shared socket.
 * Progress is persisted in CollectorPreferences so a later retry can find the pending file.
 */
package com.calrinia.woscollector

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Binder
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import java.io.File
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetSocketAddress
import java.net.SocketException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class PacketCaptureService : Service() {
    /**
     * SupervisorJob keeps one failed coroutine from cancelling the scope; work runs on the IO
     * dispatcher because receive() and file writes block, and onDestroy cancels the whole scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private lateinit var preferences: CollectorPreferences
    private var operation: Job? = null
    @Volatile private var stopRequested = false
    @Volatile private var abortRequested = false
    /**
     * Non-null only while a capture is set up or receiving, so finish and abort have a socket to
     * close.
     */
    private var socket: DatagramSocket? = null

    override fun onCreate() {
        super.onCreate()
        preferences = CollectorPreferences(this)
        createNotificationChannel()
        // Every command arrives through startForegroundService, so the service enters the
        // foreground at once; notifyState later replaces this placeholder text.
        startForeground(NOTIFICATION_ID, notification(getString(R.string.notification_preparing)))
    }

    override fun onBind(intent: Intent?): IBinder = Binder()

    /**
     * Intents with no action or an unknown action do nothing, and START_NOT_STICKY means a killed
     * service is not restarted with a null intent.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_FINISH -> finishCapture()
            ACTION_ABORT -> abortCapture()
            ACTION_RETRY -> retryUpload()
            ACTION_PREPARE -> prepare(intent.getStringExtra(EXTRA_CAPTURE_NAME).orEmpty())
        }
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        socket?.close()
        scope.cancel()
        super.onDestroy()
    }

    private fun prepare(requestedName: String) {
        // A prepare during a running capture or upload is dropped without any broadcast.
        if (operation?.isActive == true) return
        // Only names like wos-community-12345678-123456.pcap pass, so the name can contain no path
        // separator.
        if (!Regex("""wos-community-\d{8}-\d{6}\.pcap""").matches(requestedName)) {
            fail(getString(R.string.capture_name_invalid))
            return
        }
        stopRequested = false
        abortRequested = false
        operation = scope.launch {
            val file = captureFile(requestedName)
            // Stored before receiving starts so retry can locate this file if the later upload
            // fails.
            preferences.pendingCaptureName = requestedName
            preferences.uploadStatus = "preparing"
            try {
                file.parentFile?.mkdirs()
                // Kept in a field before setup so a failing setter or bind reaches the close in
                // catch and finally, and so finish or abort can close it from another thread and
                // break the blocking receive().
                val captureSocket = DatagramSocket(null).also { socket = it }.apply {
                    reuseAddress = false
                    receiveBufferSize = UDP_RECEIVE_BUFFER_BYTES
                    bind(InetSocketAddress("127.0.0.1", 5123))
                }
                notifyState(getString(R.string.notification_capturing))
                broadcast(ACTION_READY)
                var written = 0L
                file.outputStream().buffered(FILE_BUFFER_BYTES).use { output ->
                    val buffer = ByteArray(MAX_DATAGRAM_BYTES)
                    val packet = DatagramPacket(buffer, buffer.size)
                    while (isActive && !stopRequested && !abortRequested) {
                        // receive() shrinks length to the last datagram's size, so without this
                        // reset a later, larger datagram would be truncated.
                        packet.length = buffer.size
                        captureSocket.receive(packet)
                        // For example, with written 100 bytes below the cap, a 200-byte datagram
                        // pushes the total past it and the capture fails before those bytes are
                        // written.
                        written += packet.length
                        // Captures are capped at 25 MiB
                        if (written > CollectorApi.MAX_CAPTURE_BYTES) {
                            throw IllegalStateException(getString(R.string.capture_too_large))
                        }
                        output.write(packet.data, packet.offset, packet.length)
                    }
                }
            } catch (error: Throwable) {
                // A socket closed by finish or abort ends the capture normally
                if (error !is CancellationException && (error !is SocketException || (!stopRequested && !abortRequested))) {
                    // Any other error, such as the size cap or a failed bind on the port, discards
                    // the partial file and reports failure instead of uploading.
                    file.delete()
                    fail(error.message ?: getString(R.string.capture_receive_failed))
                    return@launch
                }
            } finally {
                // Runs on every exit path, so finish or abort never close a socket left over from
                // an earlier capture.
                socket?.close()
                socket = null
            }
            // An abort lands here after its socket close; the file is dropped and the pending name
            // cleared so retry finds nothing.
            if (abortRequested) {
                file.delete()
                preferences.pendingCaptureName = ""
                preferences.uploadStatus = "never"
                stopSelf()
                return@launch
            }
            // A finish falls through to upload in the same coroutine, so operation stays active
            // and blocks new commands until the upload ends.
            upload(file)
        }
    }

    private fun finishCapture() {
        preferences.captureActive = false
        if (operation?.isActive == true) {
            // Shown while the loop unwinds; upload sets the same status again once it starts.
            preferences.uploadStatus = "uploading"
            stopRequested = true
            // The flag is set before the close so that the SocketException thrown from the blocked
            // receive() is treated as a normal end.
            socket?.close()
        } else stopSelf()
    }

    private fun abortCapture() {
        preferences.captureActive = false
        if (operation?.isActive == true) {
            // Same order as in finishCapture: flag first, then close, so the capture coroutine
            // deletes the file instead of reporting an error.
            abortRequested = true
            socket?.close()
        } else stopSelf()
    }

    private fun retryUpload() {
        if (operation?.isActive == true) return
        val name = preferences.pendingCaptureName
        val file = captureFile(name)
        // An empty name maps to the captures directory itself, which is not a file, so either
        // check rejects it.
        if (name.isBlank() || !file.isFile) {
            fail(getString(R.string.no_pending_capture))
            return
        }
        operation = scope.launch { upload(file) }
    }

    private suspend fun upload(file: File) {
        // A missing file or one shorter than 24 bytes is deleted and reported through fail, which
        // also stops the service.
        if (!file.isFile || file.length() < MIN_PCAP_BYTES) {
            file.delete()
            fail(getString(R.string.capture_empty))
            return
        }
        preferences.uploadStatus = "uploading"
        preferences.lastUploadError = ""
        notifyState(getString(R.string.notification_uploading))
        try {
            val result = CollectorApi(SecureTokenStore(this)).uploadCapture(file)
            preferences.lastCaptureName = result.name
            preferences.lastUploadAt = System.currentTimeMillis()
            preferences.lastUploadSize = result.size
            preferences.lastUploadError = ""
            preferences.uploadStatus = "success"
            preferences.pendingCaptureName = ""
            // Only a successful upload deletes the file and clears the pending name.
            file.delete()
            broadcast(ACTION_UPLOAD_RESULT, success = true)
        } catch (error: Throwable) {
            // The file and pendingCaptureName are kept here so retry can send the same capture
            // again.
            preferences.lastUploadError = error.message ?: getString(R.string.upload_failed)
            preferences.uploadStatus = "failed"
            broadcast(ACTION_UPLOAD_RESULT, success = false, error = preferences.lastUploadError)
        } finally {
            // Every outcome ends the service; an upload error goes out as ACTION_UPLOAD_RESULT
            // rather than ACTION_SERVICE_ERROR.
            stopSelf()
        }
    }

    private fun fail(message: String) {
        preferences.captureActive = false
        preferences.lastUploadError = message
        preferences.uploadStatus = "failed"
        // Receivers get the message in EXTRA_ERROR with EXTRA_SUCCESS set to false.
        broadcast(ACTION_SERVICE_ERROR, success = false, error = message)
        stopSelf()
    }

    private fun broadcast(action: String, success: Boolean? = null, error: String? = null) {
        // setPackage limits delivery to receivers in this app, and each extra is added only when
        // its argument is non-null.
        sendBroadcast(Intent(action).setPackage(packageName).apply {
            success?.let { putExtra(EXTRA_SUCCESS, it) }
            error?.let { putExtra(EXTRA_ERROR, it) }
        })
    }

    private fun captureFile(name: String) = File(File(filesDir, CAPTURE_DIRECTORY), name)

    private fun createNotificationChannel() {
        getSystemService(NotificationManager::class.java).createNotificationChannel(
            NotificationChannel(NOTIFICATION_CHANNEL, getString(R.string.notification_channel), NotificationManager.IMPORTANCE_LOW)
        )
    }

    private fun notifyState(text: String) {
        // From API 33 posting needs POST_NOTIFICATIONS; without it the update is skipped and the
        // earlier text stays visible.
        val canNotify = Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
                ContextCompat.checkSelfPermission(this, android.Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED
        // Reuses the foreground notification's ID, so this replaces its text instead of adding a
        // second notification.
        if (canNotify) getSystemService(NotificationManager::class.java).notify(NOTIFICATION_ID, notification(text))
    }

    private fun notification(text: String): Notification {
        // FLAG_IMMUTABLE is required for PendingIntents on API 31 and later; FLAG_UPDATE_CURRENT
        // refreshes the existing intent under request code 0.
        val openApp = PendingIntent.getActivity(
            this,
            0,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        return NotificationCompat.Builder(this, NOTIFICATION_CHANNEL)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(getString(R.string.app_name))
            .setContentText(text)
            .setContentIntent(openApp)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .build()
    }

    companion object {
        const val ACTION_READY = "com.calrinia.woscollector.capture.READY"
        const val ACTION_UPLOAD_RESULT = "com.calrinia.woscollector.capture.UPLOAD_RESULT"
        const val ACTION_SERVICE_ERROR = "com.calrinia.woscollector.capture.ERROR"
        const val EXTRA_SUCCESS = "success"
        const val EXTRA_ERROR = "error"
        private const val ACTION_PREPARE = "prepare"
        private const val ACTION_FINISH = "finish"
        private const val ACTION_ABORT = "abort"
        private const val ACTION_RETRY = "retry"
        private const val EXTRA_CAPTURE_NAME = "capture_name"
        private const val CAPTURE_DIRECTORY = "captures"
        private const val NOTIFICATION_CHANNEL = "packet_capture"
        private const val NOTIFICATION_ID = 2103
        private const val MIN_PCAP_BYTES = 24
        /**
         * No received UDP datagram can exceed this size, so the receive buffer never cuts one
         * short.
         */
        private const val MAX_DATAGRAM_BYTES = 65_535
        private const val UDP_RECEIVE_BUFFER_BYTES = 4 * 1024 * 1024
        private const val FILE_BUFFER_BYTES = 1024 * 1024

        fun prepare(context: Context, captureName: String) = start(context, ACTION_PREPARE) {
            putExtra(EXTRA_CAPTURE_NAME, captureName)
        }

        fun finish(context: Context) = start(context, ACTION_FINISH)
        fun abort(context: Context) = start(context, ACTION_ABORT)
        fun retry(context: Context) = start(context, ACTION_RETRY)

        /**
         * extras runs on the intent after the action is set; the default adds nothing.
         */
        private fun start(context: Context, action: String, extras: Intent.() -> Unit = {}) {
            val intent = Intent(context, PacketCaptureService::class.java).setAction(action).apply(extras)
            ContextCompat.startForegroundService(context, intent)
        }
    }
}
